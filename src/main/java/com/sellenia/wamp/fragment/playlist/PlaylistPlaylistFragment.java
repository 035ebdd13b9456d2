/*
 * Shows one playlist's header and keeps its favorite and offline controls in step with the
 * playlist's state. The uuid arrives through the arguments. The Playlist is restored from saved
 * state or fetched in onResume. setContent draws it only once both the data and the bound views
 * exist, so whichever of onActivityCreated or the fetch's onNext comes last does the drawing.
 * Those controls change first and are then confirmed or reverted by async results or event-bus
 * events. On phones the header is a separate view handed to a child PlaylistTracksFragment; on
 * tablets it sits in this fragment's own layout.
 */
package com.sellenia.wamp.fragment.playlist;

import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;
import butterknife.Optional;

import com.sellenia.wamp.R;
import com.sellenia.wamp.async.BaseObserver;
import com.sellenia.wamp.core.EventBusImpl;
import com.sellenia.wamp.core.UserSession;
import com.sellenia.wamp.event.SetFavoriteEvent;
import com.sellenia.wamp.event.SetOfflineEvent;
import com.sellenia.wamp.factory.DialogFactory;
import com.sellenia.wamp.factory.MiscFactory;
import com.sellenia.wamp.factory.MusicFactory;
import com.sellenia.wamp.factory.PlaylistFactory;
import com.sellenia.wamp.fragment.BaseFragment;
import com.sellenia.wamp.model.Playlist;
import com.sellenia.wamp.rest.RestError;
import com.sellenia.wamp.service.LocalyticsService;
import com.sellenia.wamp.util.ImageUtils;
import com.sellenia.wamp.util.PlaceholderUtils;
import com.sellenia.wamp.util.SizeUtils;
import com.sellenia.wamp.util.ToastUtils;
import com.sellenia.wamp.util.ViewUtils;
import com.sellenia.wamp.widgets.BlurImageView;
import com.sellenia.wamp.widgets.FontTextView;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class PlaylistPlaylistFragment extends BaseFragment {
    public static final String TAG = PlaylistPlaylistFragment.class.getSimpleName();

    /**
     * Bundle key for the playlist uuid; newInstance writes it and onCreate reads it.
     */
    private static final String ARG_UUID = "uuid";

    @InjectView(R.id.artworkBackground) @Optional BlurImageView artworkBackground;
    @InjectView(R.id.artworkBackgroundOverlay) @Optional View artworkBackgroundOverlay;
    @InjectView(R.id.artwork) ImageView artwork;

    @InjectView(R.id.playButton) FontTextView playButton;
    @InjectView(R.id.playlistName) TextView playlistName;

    @InjectView(R.id.favoriteButton) FontTextView favoriteButton;
    @InjectView(R.id.favorite) TextView favorite;

    @InjectView(R.id.offlineSwitch) SwitchCompat offlineSwitch;

    /**
     * Header inflated on phones only, and null on tablets. setContent hands it to the tracks
     * fragment.
     */
    private RelativeLayout mHeader;

    /**
     * Artwork size, fixed in onCreate: the height is the width divided by 1.5, so a width of 300
     * gives a height of 200.
     */
    private int artworkWidth;
    private int artworkHeight;

    private String uuid;
    private Playlist mPlaylist;
    /**
     * Assigned only on phones, by setContent; it stays null on tablets.
     */
    private PlaylistTracksFragment mTracksFragment;

    /**
     * The fetch started in onResume. onResume checks it so that a second resume does not start a
     * duplicate request while one is still running.
     */
    private Subscription mSubscription;

    /**
     * Set at the end of initView. setContent does nothing until it is true, because the bound
     * fields are null before then.
     */
    private boolean isViewInited;

    /**
     * Puts uuid in the fragment arguments, which Android keeps when it recreates the fragment,
     * rather than in a field.
     */
    public static PlaylistPlaylistFragment newInstance(String uuid) {
        PlaylistPlaylistFragment fragment = new PlaylistPlaylistFragment();
        Bundle args = new Bundle();
        args.putString(ARG_UUID, uuid);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        artworkWidth = SizeUtils.getPlaylistWidthMain();
        artworkHeight = (int) (artworkWidth / 1.5F);

        // Without arguments, uuid stays null and is passed on as is to the fetch in onResume and
        // to the tracks fragment.
        if (getArguments() != null) {
            uuid = getArguments().getString(ARG_UUID);
        }

        mPlaylist = Playlist.fromBundle(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Registering here and unregistering in onPause means SetFavoriteEvent and SetOfflineEvent
        // are received only while the fragment is resumed.
        EventBusImpl.register(this);

        // The fetch runs only when nothing was restored and no fetch is pending. The subscription
        // is cancelled in onDestroy, not in onPause.
        if (mPlaylist == null && (mSubscription == null || mSubscription.isUnsubscribed())) {
            // Loads on an io thread and delivers on the main thread, so onNext can touch views.
            mSubscription = PlaylistFactory.getInstance().getPlaylistObservable(uuid)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new BaseObserver<Playlist>() {
                        @Override
                        public void onNext(Playlist playlist) {
                            // The result is stored before setContent runs. If the views are not
                            // bound yet, setContent skips, and the stored playlist waits for the
                            // call in onActivityCreated.
                            mPlaylist = playlist;
                            setContent();
                        }

                        @Override
                        public void onError(RestError e) {
                            super.onError(e);
                            // After the base observer handles the error, a network-error
                            // placeholder is shown in mPlaceholderContainer.
                            new PlaceholderUtils.Builder(null, mPlaceholderContainer)
                                    .setText(R.string.network_error)
                                    .setIcon('i')
                                    .show();
                        }
                    });
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        EventBusImpl.unregister(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Cancels an unfinished fetch so that its onNext cannot run against a destroyed fragment.
        if (mSubscription != null && !mSubscription.isUnsubscribed()) {
            mSubscription.unsubscribe();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        return inflater.inflate(R.layout.playlist_playlist, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // initView must run first, because it binds the fields and sets isViewInited; without it
        // setContent does nothing.
        initView();
        setContent();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saving the loaded playlist lets onCreate restore it, so the fragment avoids a refetch
        // after recreation.
        Playlist.toBundle(outState, mPlaylist);
    }

    /**
     * EventBus invokes onEventMainThread methods on the main thread, so these handlers can update
     * views directly. Before initView, the setters skip the views because they are still null.
     */
    public void onEventMainThread(SetFavoriteEvent event) {
        setFavoriteButton(event.isFavorite);
    }

    public void onEventMainThread(SetOfflineEvent event) {
        setOfflineSwitch(event.isOffline);
    }

    /**
     * Null on tablets, and on phones until setContent has run.
     */
    public PlaylistTracksFragment getTracksFragment() {
        return mTracksFragment;
    }

    @OnClick({R.id.favoriteButton, R.id.favorite})
    protected void favoriteButtonClicked() {
        // Clicks are ignored until a playlist is loaded.
        if (mPlaylist != null) {
            LocalyticsService.getInstance().setCurrentSection("Header");

            // The button is toggled before the request, so the isSelected check below reads the
            // new state. A button that was off becomes selected and takes the add branch.
            setFavoriteButton(!favoriteButton.isSelected());

            if (favoriteButton.isSelected()) {
                PlaylistFactory.getInstance().getAddPlaylistToFavoritesObservable(mPlaylist)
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
                                // A failed add reverts the optimistic selection. A toast is shown
                                // only if the base observer has not already handled the error.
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
                // Removal goes through a confirmation dialog. The button is already cleared, so
                // onNext with true keeps it off and onNext with false turns it back on.
                DialogFactory.getInstance().showRemoveFromFavoritesDialog(getActivity().getSupportFragmentManager(), mPlaylist, new BaseObserver<Boolean>() {
                    @Override
                    public void onNext(Boolean result) {
                        setFavoriteButton(!result);
                    }

                    @Override
                    public void onError(RestError e) {
                        super.onError(e);
                        // An error puts the button back to selected.
                        setFavoriteButton(true);
                    }
                });
            }
        }
    }

    @OnClick({R.id.shareButton, R.id.share})
    protected void shareButtonClicked() {
        if (mPlaylist != null) {
            LocalyticsService.getInstance().setCurrentSection("Header");
            DialogFactory.getInstance().showSharePlaylistDialog(getActivity(), getActivity().getSupportFragmentManager(), mPlaylist);
        }
    }

    @OnClick(R.id.playButton)
    protected void playButtonClicked() {
        LocalyticsService.getInstance().setCurrentSection("Header");
        MusicFactory.getInstance().playPlaylist(mPlaylist);
    }

    private void initView() {
        boolean isTablet = MiscFactory.getInstance().isTablet();
        boolean isLandscape = MiscFactory.getInstance().isLandscape();

        View view;

        // A tablet binds against this fragment's own root view.
        if (isTablet) {
            view = getView();
        } else {
            // on phones the header is inflated separately and handed to the tracks fragment
            view = mHeader = (RelativeLayout) LayoutInflater.from(getActivity()).inflate(R.layout.playlist_header, null);
        }

        // Because binding runs against the chosen view, on phones the fields point into mHeader
        // and not into this fragment's layout.
        ButterKnife.inject(this, view);

        if (artworkBackgroundOverlay != null) {
            // Only a tablet in portrait gets the overlay height matched to the artwork height.
            if (isTablet && !isLandscape) {
                ViewGroup.LayoutParams lp = artworkBackgroundOverlay.getLayoutParams();
                lp.height = artworkHeight;
                artworkBackgroundOverlay.setLayoutParams(lp);
            }
        }

        ViewUtils.setSize(artwork, artworkWidth, artworkHeight);

        // While the session is offline, the favorite controls are disabled and the offline switch
        // is hidden, but the listener below is still attached.
        if (UserSession.getInstance().isOffline()) {
            favoriteButton.setEnabled(false);
            favorite.setEnabled(false);

            offlineSwitch.setVisibility(View.GONE);
        }

        offlineSwitch.setOnCheckedChangeListener(mOfflineSwitchListener);

        isViewInited = true;
    }

    /**
     * Reacts only to changes made by the user, because setOfflineSwitch detaches this listener
     * while it sets the state.
     */
    private CompoundButton.OnCheckedChangeListener mOfflineSwitchListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (mPlaylist != null) {
                LocalyticsService.getInstance().setCurrentSection("Header");
                if (isChecked) {
                    // Switching on adds the playlist for offline use. The switch then shows the
                    // Boolean result, and an error turns it back off.
                    PlaylistFactory.getInstance().addPlaylistToOfflineAsync(mPlaylist, getActivity(), getActivity().getSupportFragmentManager(), new BaseObserver<Boolean>() {
                        @Override
                        public void onNext(Boolean result) {
                            setOfflineSwitch(result);
                        }

                        @Override
                        public void onError(RestError e) {
                            super.onError(e);
                            setOfflineSwitch(false);
                        }
                    });
                } else {
                    // Switching off asks for confirmation. A confirmed removal while logged out
                    // leaves the screen. Otherwise the switch shows !result, so true keeps it off
                    // and false turns it back on.
                    DialogFactory.getInstance().showRemoveFromOfflineDialog(getActivity().getSupportFragmentManager(), mPlaylist, new BaseObserver<Boolean>() {
                        @Override
                        public void onNext(Boolean result) {
                            if (!UserSession.getInstance().isLoggedIn() && result) {
                                getActivity().onBackPressed();
                            } else {
                                setOfflineSwitch(!result);
                            }
                        }
                    });
                }
            }
        }
    };

    private void setContent() {
        // All three checks are needed: the fields are null before initView, the playlist may still
        // be loading, and isAdded stops a fetch result from drawing into a detached fragment.
        if (isViewInited && mPlaylist != null && isAdded()) {
            int placeholderResId = R.drawable.playlist_placeholder_medium;
            // The same image is loaded twice: once fitted into artwork, and once unfitted into the
            // optional background.
            ImageUtils.loadPlaylistImage(mPlaylist, artworkWidth)
                    .fit()
                    .placeholder(placeholderResId)
                    .into(artwork);

            if (artworkBackground != null) {
                ImageUtils.loadPlaylistImage(mPlaylist, artworkWidth)
                        .placeholder(placeholderResId)
                        .into(artworkBackground);
            }

            playlistName.setText(mPlaylist.getPlaylistName());

            // The favorite and offline states are looked up in PlaylistFactory by uuid rather than
            // read from the playlist object.
            setFavoriteButton(PlaylistFactory.getInstance().isFavoritePlaylist(mPlaylist.getUuid()));
            setOfflineSwitch(PlaylistFactory.getInstance().isOfflinePlaylist(mPlaylist.getUuid()));

            // On phones, every call shows the tracks fragment in R.id.tracks with the uuid from
            // the arguments, and gives it the separately inflated header.
            if (!MiscFactory.getInstance().isTablet()) {
                mTracksFragment = PlaylistTracksFragment.showInstance(getChildFragmentManager(), uuid, R.id.tracks);
                mTracksFragment.setHeader(mHeader);
            }
        }
    }

    private void setFavoriteButton(boolean selected) {
        // Null-checked because events and async results can arrive before initView binds the
        // field.
        if (favoriteButton != null) {
            favoriteButton.setSelected(selected);

            if (selected) {
                favoriteButton.setText(R.string.icon_favorite_filled);
            } else {
                favoriteButton.setText(R.string.icon_favorite);
            }
        }

        // Also rebuilds the activity's options menu. getActivity returns null once the fragment is
        // detached, hence the check.
        if (getActivity() != null) {
            getActivity().supportInvalidateOptionsMenu();
        }
    }

    private void setOfflineSwitch(boolean selected) {
        if (offlineSwitch != null) {
            // detach the listener so that setting the state programmatically does not trigger it
            offlineSwitch.setOnCheckedChangeListener(null);
            offlineSwitch.setChecked(selected);
            offlineSwitch.setOnCheckedChangeListener(mOfflineSwitchListener);
        }

        if (getActivity() != null) {
            getActivity().supportInvalidateOptionsMenu();
        }
    }

    /**
     * Changes only the visible name and passes it to setTitle; mPlaylist is left unchanged.
     */
    public void setPlaylistName(String playlistName) {
        this.playlistName.setText(playlistName);
        setTitle(playlistName);
    }

}
