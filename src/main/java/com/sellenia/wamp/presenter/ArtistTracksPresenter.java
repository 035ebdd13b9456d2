/*
 * Presents one artist's tracks as a pageable list fetched from the track factory by artist id,
 * with the inherited offset and limit. It can serve a parent presenter or a collection view, and
 * it saves the artist id under its unique id. Playing and context-menu actions both use the artist
 * play context, with the artist id as a string for the context id.
 */
package com.sellenia.wamp.presenter;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.sellenia.wamp.R;
import com.sellenia.wamp.enums.PlayContext;
import com.sellenia.wamp.factory.MusicFactory;
import com.sellenia.wamp.factory.TrackFactory;
import com.sellenia.wamp.model.JsonList;
import com.sellenia.wamp.model.Track;
import com.sellenia.wamp.service.LocalyticsService;
import com.sellenia.wamp.util.ContextMenuUtils;
import com.sellenia.wamp.util.StringUtils;
import com.sellenia.wamp.views.CollectionView;

import java.util.List;

import rx.Observable;

public class ArtistTracksPresenter extends CollectionPresenter<Track>
{
    public static final String TAG = ArtistTracksPresenter.class.getSimpleName();
    
    private int mArtistId;

    public ArtistTracksPresenter(ParentPresenter parent, int artistId, int limit)
    {
        super(parent);
        
        init(artistId, limit);
    }
    
    public ArtistTracksPresenter(CollectionView<Track> fragment, int artistId, int limit)
    {
        super(fragment);
        
        init(artistId, limit);
    }

    private void init(int artistId, int limit)
    {
        mArtistId = artistId;
        // mLimit is inherited and sets the page size of each top-tracks request.
        mLimit = limit;
    }
    
    @Override
    protected String getErrorMessage()
    {
        return StringUtils.getString(R.string.no_artist_tracks);
    }
    
    @Override
    protected Observable<JsonList<Track>> getObservable()
    {
        return TrackFactory.getInstance().getTopTracksByArtistObservable(mArtistId, mOffset, mLimit);
    }
    
    @Override
    public String getUniqueId()
    {
        // For example, artist 42 gives "ArtistTracksPresenter_42", the prefix for its bundle keys.
        return TAG + "_" + String.valueOf(mArtistId);
    }
    
    @Override
    protected void loadBundleDataSpecific(Bundle bundle, String tag)
    {
        if (bundle != null)
        {
            mArtistId = bundle.getInt(tag + "artist_id");
        }
    }

    @Override
    protected void saveBundleDataSpecific(Bundle bundle, String tag)
    {
        bundle.putInt(tag + "artist_id", mArtistId);
    }
    
    @Override
    public void onCreateContextMenu(ContextMenu contextMenu, MenuInflater menuInflater, Track track, int position)
    {
        ContextMenuUtils.createContextMenuForTrack(menuInflater, contextMenu, track, position);
        // The show-artist entry is always hidden, because every track here was fetched for this
        // artist.
        contextMenu.findItem(R.id.action_show_artist).setVisible(false);
    }
    
    @Override
    public boolean onContextItemSelected(MenuItem menuItem, FragmentActivity activity, Track track)
    {
        LocalyticsService.getInstance().setCurrentSection("Tracks");
        
        return ContextMenuUtils.handleTrackContextItem(menuItem.getItemId(), track, activity, PlayContext.ARTIST, String.valueOf(mArtistId));
    }
    
    /**
     * This takes the whole list rather than one track and hands all of it to the player with the
     * artist context.
     */
    public void onItemClick(List<Track> items)
    {
        LocalyticsService.getInstance().setCurrentSection("Tracks");
        MusicFactory.getInstance().playTracks(items, PlayContext.ARTIST, String.valueOf(mArtistId));
    }
}
