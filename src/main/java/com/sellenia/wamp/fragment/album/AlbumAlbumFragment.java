package com.sellenia.wamp.fragment.album;

import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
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
import com.sellenia.wamp.factory.AlbumFactory;
import com.sellenia.wamp.factory.DialogFactory;
import com.sellenia.wamp.factory.FontFactory;
import com.sellenia.wamp.factory.MiscFactory;
import com.sellenia.wamp.factory.MusicFactory;
import com.sellenia.wamp.factory.NavigationFactory;
import com.sellenia.wamp.fragment.BaseFragment;
import com.sellenia.wamp.misc.Utils;
import com.sellenia.wamp.model.Album;
import com.sellenia.wamp.rest.RestError;
import com.sellenia.wamp.service.LocalyticsService;
import com.sellenia.wamp.util.ImageUtils;
import com.sellenia.wamp.util.SizeUtils;
import com.sellenia.wamp.util.ToastUtils;
import com.sellenia.wamp.util.ViewUtils;
import com.sellenia.wamp.widgets.BlurImageView;
import com.sellenia.wamp.widgets.FontTextView;
import com.squareup.picasso.Callback;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class AlbumAlbumFragment extends BaseFragment {
    /**
     * Tag string derived from the class name.
     */
    public static final String TAG = AlbumAlbumFragment.class.getSimpleName();

    /**
     * Argument keys written by newInstance and read back in onCreate.
     */
    private static final String ARG_ALBUM_ID = "albumId";
    private static final String ARG_TRACK_ID = "trackId";

    /**
     * At most one album load is active at a time. loadData starts it only when none is running,
     * and onDestroy cancels it.
     */
    private Subscription mAlbumSubscription;

    /**
     * Optional: the layout may lack this view, so code that uses it checks for null first.
     */
    @Optional
    @InjectView(R.id.artworkBackground)
    BlurImageView mArtworkBackground;

    @Optional
    @InjectView(R.id.artworkBackgroundOverlay)
    View mArtworkBackgroundOverlay;

    @InjectView(R.id.artwork)
    ImageView mArtwork;

    @InjectView(R.id.playButton)
    FontTextView mPlayButton;

    @InjectView(R.id.albumTitle)
    TextView mAlbumTitle;

    @InjectView(R.id.albumArtist)
    TextView mAlbumArtist;

    @InjectView(R.id.albumInfo)
    TextView mAlbumInfo;

    @InjectView(R.id.favoriteButton)
    FontTextView mFavoriteButton;

    @InjectView(R.id.favorite)
    TextView mFavorite;

    @InjectView(R.id.offlineSwitch)
    SwitchCompat mOfflineSwitch;

    /**
     * Null until restored in onCreate or delivered by loadData. Most handlers do nothing while it
     * is null.
     */
    private Album mAlbum;
    private int mAlbumId;
    private int mTrackId;

    /**
     * Set at the end of initView. setAlbum refuses to touch views until it is true.
     */
    private boolean mIsViewInited;
    /**
     * Only assigned on phones, where the header is a separate view passed to the track list as its
     * list header.
     */
    private View mHeader;

    /**
     * Pixel size used for both the artwork view and the image requests, so Picasso loads the size
     * that is shown.
     */
    private int mArtworkSize;

    public static AlbumAlbumFragment newInstance(int albumId, int trackId) {
        AlbumAlbumFragment fragment = new AlbumAlbumFragment();

        Bundle args = new Bundle();

        args.putInt(ARG_ALBUM_ID, albumId);
        args.putInt(ARG_TRACK_ID, trackId);

        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Computed before any view exists so initView and setAlbum can both rely on it.
        mArtworkSize = SizeUtils.getAlbumSizeMain();

        if (getArguments() != null) {
            mAlbumId = getArguments().getInt(ARG_ALBUM_ID);
            mTrackId = getArguments().getInt(ARG_TRACK_ID);
        }

        // When this restores an album, loadData in onResume skips the network fetch.
        mAlbum = Album.fromBundle(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Events are received only while resumed; the state re-read below covers changes missed
        // while paused.
        EventBusImpl.register(this);

        loadData();

        // Re-reads favorite and offline state on every resume, so changes made on other screens
        // are shown.
        if (mAlbum != null) {
            setFavoriteButton(AlbumFactory.getInstance().isFavoriteAlbum(mAlbum.getAlbumId()));
            setOfflineSwitch(AlbumFactory.getInstance().isOfflineAlbum(mAlbum.getAlbumId()));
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

        // Stops the album load from delivering into a destroyed fragment.
        if (mAlbumSubscription != null && !mAlbumSubscription.isUnsubscribed()) {
            mAlbumSubscription.unsubscribe();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Not attached to container; the fragment manager adds the returned view itself.
        return inflater.inflate(R.layout.album_album, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // initView must run first: setAlbum binds nothing until mIsViewInited is true, and this
        // call covers an album restored from saved state.
        initView();
        setAlbum();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saving the album lets a recreated fragment skip reloading it.
        Album.toBundle(outState, mAlbum);
    }

    /**
     * Event handler called through the EventBusImpl registration, which is active only between
     * onResume and onPause.
     */
    public void onEventMainThread(SetOfflineEvent event) {
        setOfflineSwitch(event.isOffline);
    }

    public void onEventMainThread(SetFavoriteEvent event) {
        setFavoriteButton(event.isFavorite);
    }

    @OnClick({R.id.favoriteButton, R.id.favorite})
    protected void favoriteButtonClicked() {
        if (mAlbum != null) {
            LocalyticsService.getInstance().setCurrentSection("Header");

            // Flips the button first, so its new selection decides the action. For example,
            // unselected becomes selected, which sends the add request, and an error flips it back
            // to false.
            setFavoriteButton(!mFavoriteButton.isSelected());

            if (mFavoriteButton.isSelected()) {
                AlbumFactory.getInstance().getAddAlbumToFavoritesObservable(mAlbum)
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

                                // A toast appears only for errors not already marked handled. A
                                // network error gets the shared network message instead of the
                                // add-failure text.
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
                // Removal goes through a confirmation dialog while the button already shows
                // unselected. A confirmed result of true keeps it unselected, while false or an
                // error reselects it.
                DialogFactory.getInstance().showRemoveFromFavoritesDialog(getActivity().getSupportFragmentManager(), mAlbum, new BaseObserver<Boolean>() {
                    @Override
                    public void onNext(Boolean shouldRemove) {
                        setFavoriteButton(!shouldRemove);
                    }

                    @Override
                    public void onError(RestError e) {
                        super.onError(e);

                        setFavoriteButton(true);
                    }
                });
            }
        }
    }

    @OnClick({R.id.shareButton, R.id.share})
    protected void shareButtonClicked() {
        if (mAlbum != null) {
            LocalyticsService.getInstance().setCurrentSection("Header");

            DialogFactory.getInstance().showShareAlbumDialog(getActivity(), getActivity().getSupportFragmentManager(), mAlbum);
        }
    }

    @OnClick(R.id.playButton)
    protected void playButtonClicked() {
        // Unlike the other handlers, this one does not check mAlbum before passing it on.
        LocalyticsService.getInstance().setCurrentSection("Header");

        MusicFactory.getInstance().playAlbum(mAlbum);
    }

    @OnClick(R.id.albumArtist)
    protected void albumArtistClicked() {
        // Artist navigation is ignored entirely while the session is offline.
        if (!UserSession.getInstance().isOffline()) {
            LocalyticsService.getInstance().setCurrentSection("Header");

            NavigationFactory.getInstance().showArtist(mAlbum, getActivity());
        }
    }

    private void initView() {
        boolean isTablet = MiscFactory.getInstance().isTablet();
        boolean isLandscape = MiscFactory.getInstance().isLandscape();

        View view;

        // On tablets the header views are part of the fragment's layout. On phones they live in a
        // separate header view that later scrolls with the track list.
        if (isTablet) {
            view = getView();
        } else {
            view = LayoutInflater.from(getActivity()).inflate(R.layout.album_header, null);
            mHeader = view;
        }

        // Binds the fields against whichever view was chosen above, so every injected field refers
        // to that view's children.
        ButterKnife.inject(this, view);

        // Only on portrait tablets is the overlay height matched to the artwork size. The null
        // check is needed because the overlay is optional in the layout.
        if (mArtworkBackgroundOverlay != null && isTablet && !isLandscape) {
            ViewGroup.LayoutParams lp = mArtworkBackgroundOverlay.getLayoutParams();
            lp.height = mArtworkSize;
            mArtworkBackgroundOverlay.setLayoutParams(lp);
        }


        ViewUtils.setSize(mArtwork, mArtworkSize);

        if (isTablet) {
            mAlbumArtist.setTypeface(FontFactory.getInstance().getRobotoMedium());
        }

        // Offline sessions disable both favorite views and hide the offline switch, since neither
        // action can be used then.
        if (UserSession.getInstance().isOffline()) {
            mFavoriteButton.setEnabled(false);
            mFavorite.setEnabled(false);
            mOfflineSwitch.setVisibility(View.GONE);
        }

        // The listener is attached after the views are configured. setOfflineSwitch later detaches
        // and re-attaches it around programmatic changes.
        mOfflineSwitch.setOnCheckedChangeListener(mOfflineSwitchListener);

        mIsViewInited = true;
    }

    private void loadData() {
        // Fetches only when no album is known and no load is in progress, so repeated resumes do
        // not start duplicate requests. Once an album arrives, later resumes skip the fetch.
        if (mAlbum == null && (mAlbumSubscription == null || mAlbumSubscription.isUnsubscribed())) {
            mAlbumSubscription = AlbumFactory.getInstance().getAlbumObservable(mAlbumId)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new BaseObserver<Album>() {
                        @Override
                        public void onNext(Album album) {
                            mAlbum = album;
                            setAlbum();
                        }
                    });
        }
    }

    private void setAlbum() {
        // Runs only when the views are injected, the album is known and the fragment is attached.
        // It is called both after initView and after a load, and whichever happens second does the
        // binding.
        if (mIsViewInited && mAlbum != null && isAdded()) {
            mAlbumTitle.setText(mAlbum.getTitle());
            mAlbumArtist.setText(mAlbum.getArtist());
            // The release year and formatted duration are joined with " - ".
            mAlbumInfo.setText(Utils.formatDateToYear(mAlbum.getReleaseDate()) + " - " + Utils.formatDuration(mAlbum.getDuration()));

            int placeholderResId = R.drawable.album_placeholder_medium;
            ImageUtils.loadAlbumImage(mAlbum, mArtworkSize)
                    .fit()
                    .placeholder(placeholderResId)
                    .into(mArtwork, new Callback() {
                        @Override
                        public void onSuccess() {
                            ViewUtils.showView(mPlayButton, true);
                        }

                        @Override
                        public void onError() {
                        }
                    });

            // The blurred background is optional in the layout and is loaded with the same size
            // and placeholder as the artwork.
            if (mArtworkBackground != null) {
                ImageUtils.loadAlbumImage(mAlbum, mArtworkSize)
                        .placeholder(placeholderResId)
                        .into(mArtworkBackground);
            }

            setFavoriteButton(AlbumFactory.getInstance().isFavoriteAlbum(mAlbum.getAlbumId()));
            setOfflineSwitch(AlbumFactory.getInstance().isOfflineAlbum(mAlbum.getAlbumId()));

            // Phones only: the track list child fragment is shown in R.id.tracks with the album
            // and track ids, and receives the inflated header view.
            if (!MiscFactory.getInstance().isTablet()) {
                AlbumTracksFragment tracksFragment = AlbumTracksFragment.showInstance(getChildFragmentManager(), mAlbumId, mTrackId, R.id.tracks);

                tracksFragment.setHeader(mHeader);

                if (mAlbum.getRevisedCopyright() != null && !mAlbum.getRevisedCopyright().isEmpty()) {
                    TextView albumCopyright = (TextView) LayoutInflater.from(getActivity()).inflate(R.layout.copyright_footer, null);
                    albumCopyright.setText(mAlbum.getRevisedCopyright());

                    tracksFragment.setFooter(albumCopyright);
                }
            }
        }
    }

    /**
     * The null check allows calls before injection, for example from an event. The options menu is
     * invalidated in every case so it is rebuilt with the new state.
     */
    private void setFavoriteButton(boolean selected) {
        if (mFavoriteButton != null) {
            mFavoriteButton.setSelected(selected);

            if (selected) {
                mFavoriteButton.setText(R.string.icon_favorite_filled);
            } else {
                mFavoriteButton.setText(R.string.icon_favorite);
            }
        }

        if (getActivity() != null) {
            getActivity().supportInvalidateOptionsMenu();
        }
    }

    private void setOfflineSwitch(boolean selected) {
        if (mOfflineSwitch != null) {
            // Detaching the listener stops a programmatic setChecked from firing the add or remove
            // flow again. Without it, a reverted result would start a new request or dialog.
            mOfflineSwitch.setOnCheckedChangeListener(null);
            mOfflineSwitch.setChecked(selected);
            mOfflineSwitch.setOnCheckedChangeListener(mOfflineSwitchListener);
        }

        if (getActivity() != null) {
            getActivity().supportInvalidateOptionsMenu();
        }
    }

    /**
     * A user toggle either adds the album for offline use or asks to remove it. In both cases the
     * switch is then set from the result instead of being left as the user set it.
     */
    private CompoundButton.OnCheckedChangeListener mOfflineSwitchListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (mAlbum != null) {
                LocalyticsService.getInstance().setCurrentSection("Header");

                if (isChecked) {
                    AlbumFactory.getInstance().addAlbumToOfflineAsync(mAlbum, getActivity(), getActivity().getSupportFragmentManager(), new BaseObserver<Boolean>() {
                        @Override
                        public void onNext(Boolean result) {
                            // The result decides the final switch state: true keeps it checked,
                            // while false or an error unchecks it.
                            setOfflineSwitch(result);
                        }

                        @Override
                        public void onError(RestError e) {
                            super.onError(e);

                            setOfflineSwitch(false);
                        }
                    });
                } else {
                    DialogFactory.getInstance().showRemoveFromOfflineDialog(getActivity().getSupportFragmentManager(), mAlbum, new BaseObserver<Boolean>() {
                        @Override
                        public void onNext(Boolean result) {
                            // A logged-out user leaves the screen once the album is removed; otherwise the
                            // switch is kept in sync with the result.
                            if (!UserSession.getInstance().isLoggedIn() && result) {
                                getActivity().onBackPressed();
                            } else {
                                // A result of true (removed) leaves the switch unchecked, while
                                // false re-checks it.
                                setOfflineSwitch(!result);
                            }
                        }
                    });
                }
            }
        }
    };
}
