/*
 * Presents a pageable list of artists similar to one artist, fetched by artist id with the
 * inherited offset and limit. It can report to a parent presenter or drive a collection view, and
 * its own saved state is just the artist id, stored under a key prefixed by its unique id.
 * Clicking an artist opens that artist; context-menu actions go through shared helpers with the
 * analytics section set to "Similar".
 */
package com.sellenia.wamp.presenter;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.sellenia.wamp.R;
import com.sellenia.wamp.factory.ArtistFactory;
import com.sellenia.wamp.factory.NavigationFactory;
import com.sellenia.wamp.model.Artist;
import com.sellenia.wamp.model.JsonList;
import com.sellenia.wamp.service.LocalyticsService;
import com.sellenia.wamp.util.ContextMenuUtils;
import com.sellenia.wamp.util.StringUtils;
import com.sellenia.wamp.views.CollectionView;

import rx.Observable;

public class ArtistSimilarArtistsPresenter extends CollectionPresenter<Artist>
{
    public static final String TAG = ArtistSimilarArtistsPresenter.class.getSimpleName();
    
    private int mArtistId;
    
    public ArtistSimilarArtistsPresenter(ParentPresenter parent, int artistId, int limit)
    {
        super(parent);
        
        init(artistId, limit);
    }
    
    public ArtistSimilarArtistsPresenter(CollectionView<Artist> fragment, int artistId, int limit)
    {
        super(fragment);
        
        init(artistId, limit);
    }
    
    private void init(int artistId, int limit)
    {
        mArtistId = artistId;
        // mLimit is inherited and caps each page requested from the factory.
        mLimit = limit;
    }
    
    @Override
    protected String getErrorMessage()
    {
        return StringUtils.getString(R.string.no_similar_artists);
    }
    
    @Override
    protected Observable<JsonList<Artist>> getObservable()
    {
        return ArtistFactory.getInstance().getSimilarObservable(mArtistId, mOffset, mLimit);
    }
    
    @Override
    public String getUniqueId()
    {
        // For example, artist 42 gives "ArtistSimilarArtistsPresenter_42", which keeps its bundle
        // keys apart from those of the sibling presenters on the artist page.
        return TAG + "_" + String.valueOf(mArtistId);
    }
    
    @Override
    protected void loadBundleDataSpecific(Bundle bundle, String tag)
    {
        if (bundle != null)
        {
            // The key must match saveBundleDataSpecific: the tag followed directly by "artist_id".
            mArtistId = bundle.getInt(tag + "artist_id");
        }
    }
    
    @Override
    protected void saveBundleDataSpecific(Bundle bundle, String tag)
    {
        bundle.putInt(tag + "artist_id", mArtistId);
    }
    
    @Override
    public void onCreateContextMenu(ContextMenu contextMenu, MenuInflater menuInflater, Artist artist, int position)
    {
        ContextMenuUtils.createContextMenuForArtist(menuInflater, contextMenu, artist, position);
    }
    
    @Override
    public boolean onContextItemSelected(MenuItem menuItem, FragmentActivity activity, Artist artist)
    {
        // The section is set before the helper runs and matches the name that the page's
        // similar-artists more button uses.
        LocalyticsService.getInstance().setCurrentSection("Similar");
        return ContextMenuUtils.handleArtistContextItem(menuItem.getItemId(), artist, activity);
    }
    
    public void onItemClick(Artist clickedArtist, FragmentActivity activity)
    {
        NavigationFactory.getInstance().showArtist(clickedArtist, activity);
    }
}
