/*
 * Shows the music search history as a header card for the newest result and a list of older ones.
 * onCreate requests the history asynchronously; onMusicSearchHistoryRetrieved keeps the list,
 * takes element 0 as the header result and loads its full Track and Album in parallel with RxJava,
 * working on the io scheduler and observing on the main thread. setContent draws only when the
 * view is initialised, the list has arrived and both the track and the album have loaded, as shown
 * by four flags. It can therefore be called after each arrival and from onResume, in any order.
 * The option grid and play button act on mTrack, and each successful search reported to
 * onMusicSearchFinished reloads the history.
 */
package com.sellenia.wamp.fragment.musicSearch;

import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.sellenia.wamp.R;
import com.sellenia.wamp.adapter.MusicSearchResultArrayAdapter;
import com.sellenia.wamp.adapter.OptionItemArrayAdapter;
import com.sellenia.wamp.async.BaseObserver;
import com.sellenia.wamp.cache.ArtworkCache;
import com.sellenia.wamp.enums.OptionItem;
import com.sellenia.wamp.factory.AlbumFactory;
import com.sellenia.wamp.factory.DialogFactory;
import com.sellenia.wamp.factory.FontFactory;
import com.sellenia.wamp.factory.MusicFactory;
import com.sellenia.wamp.factory.MusicSearchFactory;
import com.sellenia.wamp.factory.TrackFactory;
import com.sellenia.wamp.fragment.BaseFragment;
import com.sellenia.wamp.interfaces.MusicSearchFinishedListener;
import com.sellenia.wamp.interfaces.MusicSearchHistoryRetrievedListener;
import com.sellenia.wamp.misc.Utils;
import com.sellenia.wamp.model.Album;
import com.sellenia.wamp.model.MusicSearchResult;
import com.sellenia.wamp.model.Track;
import com.sellenia.wamp.rest.RestError;
import com.sellenia.wamp.service.LocalyticsService;
import com.sellenia.wamp.util.ContextMenuUtils;
import com.sellenia.wamp.util.ImageUtils;
import com.sellenia.wamp.util.PlaceholderUtils;
import com.sellenia.wamp.util.ToastUtils;
import com.sellenia.wamp.util.ViewUtils;
import com.sellenia.wamp.widgets.CustomGridView;
import com.sellenia.wamp.widgets.FontTextView;
import com.squareup.picasso.Callback;

import java.util.List;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class MusicSearchHistoryFragment extends BaseFragment implements
        MusicSearchFinishedListener, MusicSearchHistoryRetrievedListener {
    /**
     * Readiness flags that setContent checks together; each async path sets only its own flag.
     */
    private boolean isAlbumSet;
    private boolean isMusicSearchResultsSet = false;
    private boolean isTrackSet;
    private boolean isViewInited;
    private Album mAlbum;
    private Subscription mAlbumSubscription;
    private Track mTrack;
    private Subscription mTrackSubscription;
    private ListView musicSearchHistoryListView;
    /**
     * The newest history entry, index 0, which fills the header card and is left out of the list.
     */
    private MusicSearchResult musicSearchResult;
    private MusicSearchResultArrayAdapter musicSearchResultArrayAdapter;
    private List<MusicSearchResult> musicSearchResults;
    private OptionItemArrayAdapter optionItemsAdapter;
    private RelativeLayout musicSearchResultLayout;
    private ImageView albumImage;
    private TextView trackTitle;
    private TextView trackInfo;
    private FontTextView playButton;
    private TextView albumArtist;
    private TextView albumTitle;
    private CustomGridView optionsGridView;

    public static MusicSearchHistoryFragment newInstance() {
        return new MusicSearchHistoryFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both adapters exist before the history request is made; initView attaches them to their
        // views later.
        musicSearchResultArrayAdapter = new MusicSearchResultArrayAdapter(getActivity());
        optionItemsAdapter = new OptionItemArrayAdapter(getActivity());

        // The result comes back through onMusicSearchHistoryRetrieved.
        MusicSearchFactory.getInstance().getMusicSearchHistoryAsync(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.music_search_history, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        initView();
    }

    @Override
    public void onPause() {
        super.onPause();

        // The scroll position saved here is restored by setSelection in setContent.
        putFirstVisiblePosition(musicSearchHistoryListView.getFirstVisiblePosition());
    }

    @Override
    public void onResume() {
        super.onResume();

        // Draws again on return; this does nothing until all four readiness flags are set.
        setContent();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Stops pending track and album loads, so their callbacks cannot touch this fragment's
        // views after it is destroyed.
        if (mAlbumSubscription != null && !mAlbumSubscription.isUnsubscribed()) {
            mAlbumSubscription.unsubscribe();
        }
        if (mTrackSubscription != null && !mTrackSubscription.isUnsubscribed()) {
            mTrackSubscription.unsubscribe();
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        AdapterView.AdapterContextMenuInfo adapterMenuInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
        // The adapter holds the history from index 1 onward, so position 0 here is the
        // second-newest search.
        MusicSearchResult musicSearchResult = musicSearchResultArrayAdapter.getItem(adapterMenuInfo.position);

        ContextMenuUtils.createContextMenuForTrack(getActivity().getMenuInflater(), menu,
                musicSearchResult.getTrackId(),
                musicSearchResult.getTrackTitle(),
                musicSearchResult.getArtistId(),
                musicSearchResult.isStreamReady(),
                getUniqueGroupId());
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        // Context item callbacks reach every fragment; the group id picks out menus built here,
        // and returning false for the rest lets other fragments handle them.
        if (item.getGroupId() != getUniqueGroupId()) {
            return false;
        }

        LocalyticsService.getInstance().setCurrentSection(getSectionName());
        AdapterView.AdapterContextMenuInfo adapterMenuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

        MusicSearchResult musicResult = musicSearchResultArrayAdapter.getItem(adapterMenuInfo.position);

        // A history entry carries only ids and summary fields, so the full Track is fetched before
        // the chosen menu action runs on it.
        TrackFactory.getInstance().getTrackObservable(musicResult.getTrackId())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BaseObserver<Track>() {
                    @Override
                    public void onNext(Track track) {
                        ContextMenuUtils.handleTrackContextItem(item.getItemId(), track,
                                MusicSearchHistoryFragment.this.getActivity());
                    }

                    @Override
                    public void onError(RestError e) {
                        super.onError(e);
                        // The network toast is shown only when BaseObserver has not already
                        // handled the error.
                        if (!e.isHandled()) {
                            ToastUtils.showNetworkError();
                        }
                    }
                });
        return super.onContextItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        LocalyticsService.getInstance().setCurrentSection("Header");

        if (v.equals(playButton)) {
            // mTrack is set only after the header track has loaded.
            MusicFactory.getInstance().playTrack(mTrack);
        }
        super.onClick(v);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        LocalyticsService.getInstance().setCurrentSection(getSectionName());

        // Option item is selected
        if (adapterView == optionsGridView) {
            // Both the option grid and the history list use this fragment as click listener, so
            // the source view decides which action runs.
            onOptionItemClicked(optionItemsAdapter.getItem(position));
        }
        // MusicSearchResult item is selected
        else {
            // List positions map to the adapter's entries, the history after the header one, and
            // are played by track id.
            MusicFactory.getInstance().playTrack(musicSearchResultArrayAdapter.getItem(position).getTrackId());
        }
    }

    public String getSectionName() {
        return "Tracks";
    }

    /**
     * Apart from favorite, each option calls the same handler the context menu uses, passing the
     * header track and the matching action id.
     */
    private void onOptionItemClicked(OptionItem item) {
        LocalyticsService.getInstance().setCurrentSection("Header");
        switch (item) {
            case FAVORITE:
                favoriteButtonClicked(item);
                break;
            case ADD_TO_PLAYLIST:
                ContextMenuUtils.handleTrackContextItem(R.id.action_add_to_playlist, mTrack, getActivity());
                break;
            case SHARE:
                ContextMenuUtils.handleTrackContextItem(R.id.action_share, mTrack, getActivity());
                break;
            case SHOW_ALBUM:
                ContextMenuUtils.handleTrackContextItem(R.id.action_show_album, mTrack, getActivity());
                break;
            case SHOW_ARTIST:
                ContextMenuUtils.handleTrackContextItem(R.id.action_show_artist, mTrack, getActivity());
                break;
        }
    }

    private void favoriteButtonClicked(OptionItem favoriteOptionItem) {
        // change state
        setFavoriteButton(!favoriteOptionItem.isSelected());

        String action;

        // OptionItem is an enum, so the argument is the same constant that setFavoriteButton just
        // changed, and isSelected already gives the new state. For example, an unselected favorite
        // that is tapped becomes selected and takes the add branch.
        if (favoriteOptionItem.isSelected()) {
            action = "Add To Favorites";

            // The icon already shows the track as a favorite; onError turns it back to unselected
            // if the add fails.
            TrackFactory.getInstance().getAddTrackToFavoritesObservable(mTrack)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new BaseObserver<Void>() {
                        @Override
                        public void onNext(Void aVoid) {
                            ToastUtils.show(R.string.added_to_favorites, Toast.LENGTH_SHORT);
                        }

                        @Override
                        public void onError(RestError e) {
                            super.onError(e);

                            setFavoriteButton(false);

                            if (!e.isHandled()) {
                                if (e.isNetworkError()) {
                                    ToastUtils.showNetworkError();
                                } else {
                                    ToastUtils.show(R.string.could_not_add_to_favorites, Toast.LENGTH_SHORT);
                                }
                            }
                        }
                    });
        } else {
            action = "Remove From Favorites";

            // Removal needs confirmation in a dialog whose observer gets true when the track was
            // removed and false when cancelled; setFavoriteButton(!result) leaves it unselected
            // after a removal and selected again after a cancel, and onError puts it back to
            // selected.
            DialogFactory.getInstance().showRemoveFromFavoritesDialog(
                    getActivity().getSupportFragmentManager(),
                    mTrack, new BaseObserver<Boolean>() {
                        @Override
                        public void onNext(Boolean result) {
                            // reset button state, when remove dialog is cancelled
                            setFavoriteButton(!result);
                        }

                        @Override
                        public void onError(RestError e) {
                            super.onError(e);

                            setFavoriteButton(true);
                        }
                    });
        }

        // The event is tagged at once with the chosen action, whatever the outcome of the request
        // or dialog.
        LocalyticsService.getInstance().tagEventContextMenuSummary(action, mTrack.getTrackId(),
                mTrack.getTitle(), "Track");
    }

    private void initView() {
        albumImage = (ImageView) getView().findViewById(R.id.albumImage);
        albumArtist = (TextView) getView().findViewById(R.id.albumArtist);
        albumTitle = (TextView) getView().findViewById(R.id.albumTitle);
        musicSearchResultLayout = (RelativeLayout) getView().findViewById(R.id.musicSearchResult);
        optionsGridView = (CustomGridView) getView().findViewById(R.id.optionsGridView);
        playButton = (FontTextView) getView().findViewById(R.id.playButton);
        trackInfo = (TextView) getView().findViewById(R.id.trackInfo);
        trackTitle = (TextView) getView().findViewById(R.id.trackTitle);

        musicSearchHistoryListView = (ListView) getView().findViewById(R.id.musicSearchHistoryListView);
        musicSearchHistoryListView.setAdapter(musicSearchResultArrayAdapter);
        musicSearchHistoryListView.setOnItemClickListener(this);
        musicSearchHistoryListView.setOnCreateContextMenuListener(this);

        // The header card starts hidden; the PlaceholderUtils calls in setContent and in the
        // history callback choose between it and a placeholder.
        musicSearchResultLayout.setVisibility(View.GONE);

        optionsGridView.setAdapter(optionItemsAdapter);
        optionsGridView.setOnItemClickListener(this);
        optionsGridView.setFocusable(false);

        playButton.setOnClickListener(this);

        albumTitle.setTypeface(FontFactory.getInstance().getRobotoMedium());
        albumArtist.setTypeface(FontFactory.getInstance().getRobotoMedium());
        trackInfo.setTypeface(FontFactory.getInstance().getRobotoLight());
        trackTitle.setTypeface(FontFactory.getInstance().getRobotoLight());

        setOptionItems();

        isViewInited = true;
    }

    private void setOptionItems() {
        // Fills the adapter again with the full set of option items, so repeated calls do not add
        // duplicates.
        optionItemsAdapter.clear();
        optionItemsAdapter.add(OptionItem.getItems());
        optionItemsAdapter.notifyDataSetChanged();
    }

    private void setContent() {
        // isTrackSet only becomes true after a non-empty history list, so musicSearchResult and
        // musicSearchResults are set whenever this body runs.
        if (isViewInited && isMusicSearchResultsSet && isTrackSet && isAlbumSet) {
            int artworkSize = ArtworkCache.getInstance().getSize(R.dimen.size_music_search_history_album);

            trackTitle.setText(musicSearchResult.getTrackTitle());
            albumArtist.setText(musicSearchResult.getArtistName());
            albumTitle.setText(musicSearchResult.getAlbumTitle());

            // If either load returned null, the duration and year line, the artwork and the
            // favorite state are skipped, and only the text fields above are filled.
            if (mTrack != null && mAlbum != null) {
                trackInfo.setText(Utils.formatDuration(mTrack.getDuration()) + " - " + Utils.formatDateToYear(mAlbum.getReleaseDate()));

                ImageUtils.loadAlbumImage(musicSearchResult.getAlbumId(), artworkSize).fit()
                        .placeholder(R.drawable.album_placeholder_medium).into(albumImage, new Callback() {
                            @Override
                            public void onSuccess() {
                                // The play button is shown only once the artwork has loaded; a
                                // failed image load does nothing.
                                ViewUtils.showView(playButton, true);
                            }

                            @Override
                            public void onError() {
                            }
                        });

                setFavoriteButton(TrackFactory.getInstance().isFavoriteTrack(mTrack.getTrackId()));
            }

            PlaceholderUtils.hide(musicSearchResultLayout, mPlaceholderContainer);

            // The list shows the entries after the header one: four entries give subList(1, 4),
            // three rows for indexes 1 to 3. With a single entry the list adapter is left as it
            // is.
            if (musicSearchResults.size() > 1) {
                musicSearchResultArrayAdapter.clear();
                musicSearchResultArrayAdapter.add(musicSearchResults.subList(1, musicSearchResults.size()));
                musicSearchResultArrayAdapter.notifyDataSetChanged();

                // Restores the scroll position saved in onPause.
                musicSearchHistoryListView.setSelection(getFirstVisiblePosition());
            }
        }
    }

    public void setFavoriteButton(boolean selected) {
        // The loop sets FAVORITE's selected flag and gives it one icon character when selected and
        // another when not; the adapter is notified for each match and once more after the loop.
        for (OptionItem item : optionItemsAdapter.getAllItems()) {
            if (item.equals(OptionItem.FAVORITE)) {
                item.setSelected(selected);
                if (selected) {
                    item.setIconChar('\u20ac');
                } else {
                    item.setIconChar('D');
                }

                optionItemsAdapter.notifyDataSetChanged();
            }
        }
        optionItemsAdapter.notifyDataSetChanged();
    }

    @Override
    public void onMusicSearchHistoryRetrieved(List<MusicSearchResult> musicSearchResults) {
        // The list is stored and marked as received even when it is null or empty.
        this.musicSearchResults = musicSearchResults;
        isMusicSearchResultsSet = true;

        if (musicSearchResults != null && musicSearchResults.size() > 0) {
            musicSearchResult = musicSearchResults.get(0);
            // Resetting the flags makes a newly fetched history wait for its own track and album
            // instead of drawing with the previous ones.
            isTrackSet = false;
            isAlbumSet = false;

            // The track and album loads run at the same time; whichever finishes second leads to
            // the full draw.
            mTrackSubscription = TrackFactory.getInstance().getTrackObservable(musicSearchResult.getTrackId())
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new BaseObserver<Track>() {
                        @Override
                        public void onNext(Track track) {
                            isTrackSet = true;
                            mTrack = track;

                            setContent();
                        }

                        @Override
                        public void onError(RestError e) {
                            // After a failed load the flag stays false, so setContent never fills
                            // the header, and the placeholder shows a network error in its place.
                            super.onError(e);
                            new PlaceholderUtils.Builder(musicSearchResultLayout, mPlaceholderContainer)
                                    .setText(R.string.network_error)
                                    .setIcon('i').show();
                        }
                    });

            mAlbumSubscription = AlbumFactory.getInstance().getAlbumObservable(musicSearchResult.getAlbumId())
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new BaseObserver<Album>() {
                        @Override
                        public void onNext(Album album) {
                            isAlbumSet = true;
                            mAlbum = album;

                            setContent();
                        }

                        @Override
                        public void onError(RestError e) {
                            super.onError(e);
                            // The album load fails the same way as the track load: its flag stays
                            // false and the network error placeholder is shown.
                            new PlaceholderUtils.Builder(musicSearchResultLayout, mPlaceholderContainer)
                                    .setText(R.string.network_error)
                                    .setIcon('i').show();
                        }
                    });
        } else {
            // With a null or empty history the placeholder prompts the user to start a search.
            new PlaceholderUtils.Builder(musicSearchResultLayout, mPlaceholderContainer)
                    .setText(R.string.music_search_no_history_touch_to_start)
                    .show();
        }

        setContent();
    }

    @Override
    public void onMusicSearchFinished(boolean foundMusic) {
        // Only a search that found music adds to the history, so only then is the list fetched
        // again; it arrives through onMusicSearchHistoryRetrieved like the first one.
        if (foundMusic) {
            MusicSearchFactory.getInstance().getMusicSearchHistoryAsync(this);
        }
    }
}
