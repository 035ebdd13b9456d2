/*
 * Presents one artist's releases of one kind as a pageable list; the kind is the filter string
 * "ALBUMS", "EPSANDSINGLES" or "COMPILATIONS". Each fetch request is built from the artist id, the
 * filter and the inherited offset and limit. The same id and filter also build the state-save key
 * and choose the empty-list text and the analytics section. It can report to a parent presenter or
 * drive a collection view directly, and it passes item clicks and context-menu choices on to
 * navigation and to shared menu helpers.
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
import com.sellenia.wamp.model.Album;
import com.sellenia.wamp.model.JsonList;
import com.sellenia.wamp.service.LocalyticsService;
import com.sellenia.wamp.util.ContextMenuUtils;
import com.sellenia.wamp.util.StringUtils;
import com.sellenia.wamp.views.CollectionView;

import rx.Observable;

public class ArtistAlbumsPresenter extends CollectionPresenter<Album>
{
    public static final String TAG = ArtistAlbumsPresenter.class.getSimpleName();
    
    private int mArtistId;
    private String mAlbumFilter;
    
    public ArtistAlbumsPresenter(ParentPresenter parent, int artistId, String albumFilter, int limit)
    {
        super(parent);
        
        init(artistId, albumFilter, limit);
    }
    
    public ArtistAlbumsPresenter(CollectionView<Album> fragment, int artistId, String albumFilter, int limit)
    {
        super(fragment);
        
        init(artistId, albumFilter, limit);
    }
    
    /**
     * Both constructors use this; mLimit is an inherited field and sets the page size passed to
     * every fetch.
     */
    private void init(int artistId, String albumFilter, int limit)
    {
        mArtistId = artistId;
        mAlbumFilter = albumFilter;
        mLimit = limit;
    }
    
    @Override
    protected String getErrorMessage()
    {
        // A Java switch on a null String throws, so mAlbumFilter must be set before this runs; a
        // filter outside the three known values falls through to the empty string.
        switch (mAlbumFilter)
        {
            case "EPSANDSINGLES":
                return StringUtils.getString(R.string.no_artist_ep_and_singles);
                
            case "ALBUMS":
                return StringUtils.getString(R.string.no_artist_albums);
                
            case "COMPILATIONS":
                return StringUtils.getString(R.string.no_artist_other_albums);
        }
        
        return "";
    }
    
    @Override
    protected Observable<JsonList<Album>> getObservable()
    {
        return ArtistFactory.getInstance().getAlbumsObservable(mArtistId, mAlbumFilter, mOffset, mLimit);
    }
    
    @Override
    public String getUniqueId()
    {
        // The filter is part of the id so that the three album presenters one artist page holds
        // get distinct keys; for example, artist 42 with "ALBUMS" gives
        // "ArtistAlbumsPresenter_42_ALBUMS".
        return TAG + "_" + String.valueOf(mArtistId) + "_" + mAlbumFilter;
    }
    
    @Override
    protected void loadBundleDataSpecific(Bundle bundle, String tag)
    {
        if (bundle != null)
        {
            mAlbumFilter = bundle.getString(tag + "album_filter");
            mArtistId = bundle.getInt(tag + "artist_id");
        }
    }
    
    @Override
    protected void saveBundleDataSpecific(Bundle bundle, String tag)
    {
        // Each key is the tag followed directly by a suffix, with no separator, so these keys must
        // match loadBundleDataSpecific exactly.
        bundle.putString(tag + "album_filter", mAlbumFilter);
        bundle.putInt(tag + "artist_id", mArtistId);
    }
    
    @Override
    public void onCreateContextMenu(ContextMenu contextMenu, MenuInflater menuInflater, Album album, int position)
    {
        ContextMenuUtils.createContextMenuForAlbum(menuInflater, contextMenu, album, position);
        
        // The show-artist entry is hidden when the album belongs to the artist whose list this is.
        if (mArtistId == album.getArtistId())
            contextMenu.findItem(R.id.action_show_artist).setVisible(false);
    }
    
    @Override
    public boolean onContextItemSelected(MenuItem menuItem, FragmentActivity activity, Album album)
    {
        LocalyticsService.getInstance().setCurrentSection(getSectionName());
        return ContextMenuUtils.handleAlbumContextItem(menuItem.getItemId(), album, activity);
    }
    
    /**
     * These section names match the ones ArtistDiscographyPresenter sets when each "more" button
     * is pressed, so both paths set the same section; an unknown filter yields the empty string.
     */
    private String getSectionName()
    {
        String section = "";
        switch (mAlbumFilter)
        {
            case "ALBUMS":
                section = "Albums";
                break;
            
            case "EPSANDSINGLES":
                section = "Eps";
                break;
            
            case "COMPILATIONS":
                section = "Other";
                break;
        }
        
        return section;
    }
    
    public void onItemClick(Album album, FragmentActivity activity)
    {
        NavigationFactory.getInstance().showAlbum(album, activity);
    }
}
