/*
 * Shows an artist's header with name, sharp and optional blurred artwork, a favorite toggle,
 * radio, share, play and biography actions, and a store button that appears only when a store link
 * exists. onCreate sizes the artwork, onCreateView binds the views, and onActivityCreated reads
 * the artist from the arguments and either restores the store link or fetches it. The link is
 * fetched on the io scheduler and delivered on the main thread, and setArtist fills the views once
 * the lookup ends or right away when a restored link is non-null. The favorite state lives in
 * mFavoriteButton's selected flag: clicks change it optimistically and it is reverted on failure,
 * and SetFavoriteEvent updates it while the fragment is resumed.
 */
package com.sellenia.wamp.fragment.artist;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;
import butterknife.Optional;

import com.sellenia.wamp.R;
import com.sellenia.wamp.async.BaseObserver;
import com.sellenia.wamp.cache.ArtworkCache;
import com.sellenia.wamp.core.EventBusImpl;
import com.sellenia.wamp.core.UserSession;
import com.sellenia.wamp.event.SetFavoriteEvent;
import com.sellenia.wamp.factory.ArtistFactory;
import com.sellenia.wamp.factory.DialogFactory;
import com.sellenia.wamp.factory.MiscFactory;
import com.sellenia.wamp.factory.MusicFactory;
import com.sellenia.wamp.fragment.BaseFragment;
import com.sellenia.wamp.fragment.ButtonFragment;
import com.sellenia.wamp.fragment.upgrade.UpgradeFullscreenDialog;
import com.sellenia.wamp.model.Artist;
import com.sellenia.wamp.rest.RestError;
import com.sellenia.wamp.service.LocalyticsService;
import com.sellenia.wamp.util.ImageUtils;
import com.sellenia.wamp.util.ToastUtils;
import com.sellenia.wamp.util.ViewUtils;
import com.sellenia.wamp.widgets.BlurImageView;
import com.sellenia.wamp.widgets.FontTextView;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class ArtistHeaderFragment extends BaseFragment {
    /**
     * Key under which mStoreLink is saved in onSaveInstanceState and read back in
     * onActivityCreated.
     */
    private static final String ARG_STORE_LINK = "storeLink";
    /**
     * Also the prefix of the per-container tag built in showInstance.
     */
    public static final String TAG = ArtistHeaderFragment.class.getSimpleName();

    /**
     * Optional because some layout variants lack this view; initView and setArtist check it for
     * null.
     */
    @InjectView(R.id.artworkBackground)
    @Optional
    BlurImageView mArtworkBackground;

    @InjectView(R.id.artworkBackgroundOverlay)
    @Optional
    View mArtworkBackgroundOverlay;

    /**
     * Its selected flag is the single record of whether the artist is a favorite;
     * favoriteButtonClicked reads it after toggling.
     */
    @InjectView(R.id.favoriteButton)
    FontTextView mFavoriteButton;

    @InjectView(R.id.artwork)
    ImageView mArtwork;

    @InjectView(R.id.artistName)
    TextView mArtistName;

    @InjectView(R.id.artistRadioButton)
    FontTextView mArtistRadioButton;

    @InjectView(R.id.artistRadio)
    TextView mArtistRadio;

    @InjectView(R.id.storeDivider)
    View mStoreDivider;

    @InjectView(R.id.storeButton)
    FrameLayout mStoreButton;

    /**
     * Null until onActivityCreated reads it from the arguments.
     */
    private Artist mArtist;
    private Subscription mSubscription;
    /**
     * Three states: null means not known yet, so a restore fetches it again; empty means known to
     * have no store; non-empty shows the store button.
     */
    private String mStoreLink;
    /**
     * Both artwork sizes are set in onCreate and used by initView and setArtist.
     */
    private int mArtworkWidth;
    private int mArtworkHeight;

    public ArtistHeaderFragment() {
        isStateFul = true;
    }

    /**
     * Tag is TAG plus the container id, e.g. "ArtistHeaderFragment" and 42 give
     * "ArtistHeaderFragment42", so each container holds at most one header; when one is found it
     * is kept with its original arguments and the new artist is ignored.
     */
    public static void showInstance(FragmentManager fm, Artist artist, int containerViewId) {
        String tag = TAG + containerViewId;
        ArtistHeaderFragment fragment = (ArtistHeaderFragment) fm.findFragmentByTag(tag);

        if (fragment == null) {
            fragment = ArtistHeaderFragment.newInstance(artist);
            // commit schedules the transaction, so the fragment is not yet attached when this
            // method returns.
            fm.beginTransaction().replace(containerViewId, fragment, tag).commit();
        }
    }

    private static ArtistHeaderFragment newInstance(Artist artist) {
        ArtistHeaderFragment fragment = new ArtistHeaderFragment();

        // Supply parameters as an argument
        Bundle args = new Bundle();
        // The artist goes into the arguments so it survives recreation; onActivityCreated reads it
        // back with Artist.fromBundle.
        Artist.toBundle(args, artist);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Lifecycle
     **/
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Tablets use a square artwork; phones use the screen width with a 3:2 ratio, e.g. width
        // 1000 gives height (int) 666.67 = 666.
        if (MiscFactory.getInstance().isTablet()) {
            mArtworkHeight = mArtworkWidth = ArtworkCache.getInstance().getSize(R.dimen.size_screen_one_quarter_width, 0, 1);
        } else {
            mArtworkWidth = ArtworkCache.getInstance().getSize(R.dimen.size_screen_width);
            mArtworkHeight = (int) (mArtworkWidth / 1.50f);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_artist_header, container, false);
        // Runs the view injector, so a required id missing from this layout fails here.
        ButterKnife.inject(this, view);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // check arguments
        mArtist = Artist.fromBundle(getArguments());

        // initialize child views
        initView();

        // set content
        if (fragmentInstanceState != null) {
            // A non-null fragmentInstanceState takes precedence over the bundle the system passes
            // in.
            savedInstanceState = fragmentInstanceState;
        }

        // No state triggers a fetch; a restored non-null link, including an empty one, fills the
        // views directly; a restored null means the earlier lookup never settled, so it runs
        // again.
        if (savedInstanceState == null) {
            getStoreLink();
        } else {
            mStoreLink = savedInstanceState.getString(ARG_STORE_LINK);

            if (mStoreLink != null) {
                setArtist();
            } else {
                getStoreLink();
            }
        }
    }

    /**
     * Requires mArtist to be non-null because its id is read right away; the subscription is kept
     * so that onDestroy can cancel it.
     */
    private void getStoreLink() {
        // check if we should show the store link button
        mSubscription = ArtistFactory.getStoreLinkObservable(mArtist.getArtistId())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(new BaseObserver<String>() {
                    @Override
                    public void onNext(String storeLink) {
                        super.onNext(storeLink);
                        // The link is stored before setArtist so the store button check sees it.
                        mStoreLink = storeLink;
                        setArtist();
                    }

                    @Override
                    public void onCompleted(boolean haveResult) {
                        // When completion reports no result, onNext never ran, so the header is
                        // filled here without a store link.
                        if (!haveResult) {
                            setArtist();
                        }
                    }

                    @Override
                    public void onError(RestError restError) {
                        super.onError(restError);

                        // A network error leaves mStoreLink null so a later restore retries, while
                        // other errors mark the link as known and empty.
                        if (!restError.isNetworkError()) {
                            // consider that we have a result since the link could not be retrieved
                            mStoreLink = "";
                        }

                        // Called in both error cases so the name and artwork still appear without
                        // the store button.
                        setArtist();
                    }
                });
    }

    @Override
    public void onResume() {
        // Events reach onEventMainThread only between onResume and onPause.
        super.onResume();
        // Register EventBus
        EventBusImpl.register(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregister EventBus
        EventBusImpl.unregister(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // A null link is saved too; reading it back as null makes onActivityCreated fetch it
        // again.
        outState.putString(ARG_STORE_LINK, mStoreLink);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Cancels a pending store-link lookup so its callbacks stop after the fragment is
        // destroyed.
        if (mSubscription != null && !mSubscription.isUnsubscribed()) {
            mSubscription.unsubscribe();
        }
    }

    /**
     * View
     **/
    private void initView() {
        // dual-pane
        if (mArtworkBackgroundOverlay != null) {
            // On a tablet in portrait the overlay is made twice the artwork height, e.g. 300
            // becomes 600.
            if (MiscFactory.getInstance().isTablet() && !MiscFactory.getInstance().isLandscape()) {
                ViewGroup.LayoutParams lp = mArtworkBackgroundOverlay.getLayoutParams();
                lp.height = mArtworkHeight * 2;
                mArtworkBackgroundOverlay.setLayoutParams(lp);
            }
        }

        // size
        ViewUtils.setSize(mArtwork, mArtworkWidth, mArtworkHeight);

        // Biography button
        ButtonFragment.showInstance(getChildFragmentManager(), 'e', getString(R.string.biography), R.id.biographyButton);
    }

    /**
     * Can be reached from an async callback after the fragment has been detached, so isAdded
     * guards every view update.
     */
    private void setArtist() {
        // Check arguments and fragment
        if (mArtist != null && isAdded()) {
            // set artist name
            mArtistName.setText(mArtist.getArtistName());

            // set artist image
            boolean isArtistAlbum = MiscFactory.getInstance().isTablet();
            // The same placeholder serves both the sharp and the blurred image.
            int placeholderResId = R.drawable.artist_placeholder_medium;

            // sharp artwork
            ImageUtils.loadArtistImage(mArtist, mArtworkWidth, isArtistAlbum)
                    .fit()
                    .placeholder(placeholderResId)
                    .into(mArtwork);

            // blur artwork
            if (mArtworkBackground != null) {
                // The blurred copy loads the same image but without fit(), unlike the sharp
                // artwork.
                ImageUtils.loadArtistImage(mArtist, mArtworkWidth, isArtistAlbum)
                        .placeholder(placeholderResId)
                        .into(mArtworkBackground);
            }

            // The initial favorite state comes from ArtistFactory, not from the network.
            setFavoriteButton(ArtistFactory.getInstance().isFavoriteArtist(mArtist.getArtistId()));

            // Only a non-empty link shows the store button and divider; nothing here hides them
            // again.
            if (mStoreLink != null && !mStoreLink.isEmpty()) {
                ButtonFragment.showInstance(getChildFragmentManager(), '\u00a3', getString(R.string.store), R.id.storeButton);
                mStoreDivider.setVisibility(View.VISIBLE);
                mStoreButton.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * mFavoriteButton is null-checked here, but the options menu is refreshed either way so the
     * activity's menu can reflect the new state.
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

        // update the menu
        if (getActivity() != null) {
            getActivity().supportInvalidateOptionsMenu();
        }
    }

    /**
     * Keeps the toggle in step when the favorite state changes elsewhere while this fragment is
     * registered.
     */
    public void onEventMainThread(SetFavoriteEvent event) {
        setFavoriteButton(event.isFavorite);
    }

    /**
     * Actions / Click Listeners
     **/
    @OnClick({R.id.artistRadioButton, R.id.artistRadio})
    protected void artistRadioButtonClicked() {
        LocalyticsService.getInstance().setCurrentSection("Header");
        // Basic subscribers get the upgrade dialog instead of the artist radio.
        if (UserSession.getInstance().getUserSubscription().isBasicSubscription()) {
            UpgradeFullscreenDialog.show(getActivity());
        } else {
            if (mArtist != null) {
                MusicFactory.getInstance().playArtistRadio(mArtist, getActivity().getSupportFragmentManager());
            }
        }
    }

    @OnClick({R.id.favoriteButton, R.id.favorite})
    protected void favoriteButtonClicked() {
        if (mArtist != null) {
            LocalyticsService.getInstance().setCurrentSection("Header");
            // Flips the flag first, so the branch below reads the new state: an unselected button
            // becomes selected and sends an add request, while a selected one becomes unselected
            // and opens the remove dialog.
            setFavoriteButton(!mFavoriteButton.isSelected());

            if (mFavoriteButton.isSelected()) {
                ArtistFactory.getInstance()
                        .getAddArtistToFavoritesObservable(mArtist)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new BaseObserver<Void>() {

                            @Override
                            public void onNext(Void aVoid) {
                                ToastUtils.show(R.string.added_to_favorites, Toast.LENGTH_SHORT);
                            }

                            @Override
                            public void onError(RestError restError) {
                                super.onError(restError);
                                // A failed add reverts the toggle to unselected; a toast is shown
                                // only when the error was not already handled.
                                setFavoriteButton(false);
                                if (!restError.isHandled()) {
                                    if (restError.isNetworkError()) {
                                        ToastUtils.showNetworkError();
                                    } else {
                                        ToastUtils.show(R.string.could_not_add_to_favorites, Toast.LENGTH_SHORT);
                                    }
                                }
                            }
                        });
            } else {
                // The dialog's observer sets the final state: a true result leaves the button
                // unselected, a false result or an error selects it again.
                DialogFactory.getInstance().showRemoveFromFavoritesDialog(getActivity().getSupportFragmentManager(),
                        mArtist, new BaseObserver<Boolean>() {
                            @Override
                            public void onNext(Boolean result) {
                                setFavoriteButton(!result);
                            }

                            @Override
                            public void onError(RestError restError) {
                                super.onError(restError);
                                setFavoriteButton(true);
                            }
                        });
            }
        }
    }

    @OnClick({R.id.shareButton, R.id.share})
    protected void shareButtonClicked() {
        if (mArtist != null) {
            LocalyticsService.getInstance().setCurrentSection("Header");
            // Share dialog needs both the activity and its fragment manager.
            DialogFactory.getInstance().showShareArtistDialog(
                    getActivity(), getActivity().getSupportFragmentManager(), mArtist);
        }
    }

    @OnClick(R.id.playButton)
    protected void playButtonClicked() {
        LocalyticsService.getInstance().setCurrentSection("Header");
        // Starts playback of the artist by id through MusicFactory.
        MusicFactory.getInstance().playArtist(mArtist.getArtistId());
    }

    @OnClick(R.id.biographyButton)
    protected void biographyButtonClicked() {
        if (mArtist != null) {
            LocalyticsService.getInstance().addEventAttribute("Artist Page Summary", "Viewed Bio", "Yes");
            // The biography dialog uses this fragment's own manager, not the child manager that
            // hosts the button.
            ArtistBiographyDialog.showInstance(getFragmentManager(), mArtist);
        }
    }

    @OnClick(R.id.storeButton)
    protected void storeButtonClicked() {
        // A null or empty link does nothing; otherwise the link is opened with ACTION_VIEW.
        if (mStoreLink != null && !mStoreLink.isEmpty()) {
            LocalyticsService.getInstance().addEventAttribute("Artist Page Summary", "Viewed Store", "Yes");
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(mStoreLink));
            startActivity(intent);
        }
    }
}
