/*
 * Shows one artist's page, taking the artist from saved state or fetching it by id on a background
 * thread. Once the artist is known, setContent titles the screen, refreshes the menu, records
 * analytics attributes, places the child fragments and hides the progress bar. The options menu
 * depends on mArtist and the login state. The favorite actions post a SetFavoriteEvent before the
 * outcome is known and post the opposite value when the request fails or is declined. Views must
 * be injected in onCreateView before onActivityCreated, because both setContent and setError touch
 * them.
 */
package com.sellenia.wamp.fragment.artist;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.sellenia.wamp.R;
import com.sellenia.wamp.async.BaseObserver;
import com.sellenia.wamp.core.EventBusImpl;
import com.sellenia.wamp.core.UserSession;
import com.sellenia.wamp.event.SetFavoriteEvent;
import com.sellenia.wamp.factory.ArtistFactory;
import com.sellenia.wamp.factory.DialogFactory;
import com.sellenia.wamp.factory.MiscFactory;
import com.sellenia.wamp.fragment.BaseFragment;
import com.sellenia.wamp.model.Artist;
import com.sellenia.wamp.rest.RestError;
import com.sellenia.wamp.service.LocalyticsService;
import com.sellenia.wamp.util.PlaceholderUtils;
import com.sellenia.wamp.util.ToastUtils;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;
import rx.schedulers.Schedulers;

public class ArtistFragment extends BaseFragment {
    public static final String TAG = ArtistFragment.class.getSimpleName();

    @InjectView(R.id.progressBar)
    protected ProgressBar mProgressBar;

    @InjectView(R.id.container)
    protected ViewGroup mContainer;

    /**
     * Stays null until it is restored or loaded; the menu visibility and the analytics calls
     * depend on it.
     */
    private Artist mArtist;
    /**
     * Holds only the artist load, so onDestroy can cancel it.
     */
    private Subscription mSubscription;

    public ArtistFragment() {
        isStateFul = true;
    }

    /**
     * The id travels in the arguments under "artist_id", which is where loadData reads it back.
     */
    private static ArtistFragment newInstance(int artistId) {
        ArtistFragment fragment = new ArtistFragment();
        Bundle args = new Bundle();
        args.putInt("artist_id", artistId);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * A new fragment is added only when none is tagged TAG; an existing instance is kept as it is,
     * and artistId is then ignored.
     */
    public static void showInstance(FragmentManager fm, int artistId, int containerViewId) {
        ArtistFragment fragment = (ArtistFragment) fm.findFragmentByTag(TAG);
        if (fragment == null) {
            fragment = newInstance(artistId);
            fm.beginTransaction()
                    .replace(containerViewId, fragment, TAG)
                    .commit();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call the menu callbacks below would never run.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_artist, container, false);
        ButterKnife.inject(this, view);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Prefers BaseFragment's fragmentInstanceState over the system bundle; if neither yields
        // an artist, it is fetched from the network.
        Bundle bundle = fragmentInstanceState != null ? fragmentInstanceState : savedInstanceState;
        mArtist = Artist.fromBundle(bundle);
        if (mArtist != null) {
            setContent();
        } else {
            loadData();
        }
    }

    private void loadData() {
        int artistId = getArguments().getInt("artist_id");
        // The fetch runs on the io scheduler while results are delivered on the main thread,
        // because setContent and setError change views.
        mSubscription = ArtistFactory.getInstance().getArtistObservable(artistId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BaseObserver<Artist>() {
                    @Override
                    public void onNext(Artist artist) {
                        mArtist = artist;
                        setContent();
                    }

                    @Override
                    public void onError(RestError e) {
                        super.onError(e);
                        // The placeholder replaces the content, so a failed load leaves no spinner
                        // behind.
                        setError();
                    }
                });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Cancelling here stops onNext or onError from touching views after the fragment is
        // destroyed.
        if (mSubscription != null && !mSubscription.isUnsubscribed()) {
            mSubscription.unsubscribe();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saving the artist lets a recreated fragment skip the network load.
        Artist.toBundle(outState, mArtist);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.artist_actions, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // Share appears only once the artist is known; the favorite items change only for
        // logged-in users and otherwise keep the visibility the menu resource gives them.
        menu.findItem(R.id.action_share).setVisible(mArtist != null);
        if (mArtist != null) {
            if (UserSession.getInstance().isLoggedIn()) {
                boolean isFavorite = ArtistFactory.getInstance().isFavoriteArtist(mArtist.getArtistId());
                menu.findItem(R.id.action_add_to_favorites).setVisible(!isFavorite);
                menu.findItem(R.id.action_remove_from_favorites).setVisible(isFavorite);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        LocalyticsService.getInstance().setCurrentSection("Action Bar");
        String action;

        int id = item.getItemId();
        if (id == R.id.action_add_to_favorites) {
            action = "Add To Favorites";
            // Posts the new state before the request completes; onError posts false to revert it.
            EventBusImpl.post(new SetFavoriteEvent(true));

            ArtistFactory.getInstance().getAddArtistToFavoritesObservable(mArtist)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnTerminate(new Action0() {
                        @Override
                        public void call() {
                            if (getActivity() != null) {
                                getActivity().supportInvalidateOptionsMenu();
                            }
                        }
                    })
                    .subscribe(new BaseObserver<Void>() {
                        @Override
                        public void onNext(Void aVoid) {
                            ToastUtils.show(R.string.added_to_favorites, Toast.LENGTH_SHORT);
                        }

                        @Override
                        public void onError(RestError e) {
                            super.onError(e);

                            EventBusImpl.post(new SetFavoriteEvent(false));

                            // A toast appears only for errors not already marked handled, with a
                            // network message taking precedence.
                            if (!e.isHandled()) {
                                if (e.isNetworkError()) {
                                    ToastUtils.showNetworkError();
                                } else {
                                    ToastUtils.show(R.string.could_not_add_to_favorites, Toast.LENGTH_SHORT);
                                }
                            }
                        }
                    });
        } else if (id == R.id.action_remove_from_favorites) {
            action = "Remove From Favorites";
            // Assumes removal up front by posting SetFavoriteEvent(false); a false dialog result
            // or an error then posts true, restoring the favorite state.
            removedFromFavorites(true);
            DialogFactory.getInstance().showRemoveFromFavoritesDialog(getFragmentManager(), mArtist, new BaseObserver<Boolean>() {
                @Override
                public void onNext(Boolean result) {
                    removedFromFavorites(result);
                }

                @Override
                public void onError(RestError e) {
                    super.onError(e);
                    removedFromFavorites(false);
                }
            });
        } else if (id == R.id.action_share) {
            action = "Share";
            DialogFactory.getInstance().showShareArtistDialog(getActivity(), getFragmentManager(), mArtist);
        } else {
            return super.onOptionsItemSelected(item);
        }

        // Reached only by the three handled actions, and it reads mArtist for the analytics event.
        LocalyticsService.getInstance().tagEventContextMenuSummary(
                action,
                mArtist.getArtistId(),
                mArtist.getArtistName(),
                "Artist");
        return true;
    }

    /**
     * Called both from restored state and from a completed load, after views are injected.
     */
    private void setContent() {
        setTitle(mArtist.getArtistName());
        if (getActivity() != null) {
            getActivity().supportInvalidateOptionsMenu();
        }
        setLocalyticsArtistAttributes();

        // show header fragment only in landscape
        if (MiscFactory.getInstance().isLandscape()) {
            ArtistHeaderFragment.showInstance(getFragmentManager(), mArtist, R.id.artistHeader);
        }
        // The child fragments receive the artist object itself, so they need no fetch of their
        // own.
        ArtistBaseFragment.showInstance(getFragmentManager(), mArtist, R.id.artist);

        // hide progress bar
        mProgressBar.setVisibility(View.GONE);
    }

    private void setLocalyticsArtistAttributes() {
        if (mArtist != null) {
            LocalyticsService.getInstance().addEventAttribute("Artist Page Summary", "Artist ID", mArtist.getArtistId());
            LocalyticsService.getInstance().addEventAttribute("Artist Page Summary", "Artist Name", mArtist.getArtistName());
        }
    }

    /**
     * Shows a network-error placeholder in BaseFragment's mPlaceholderContainer and hides both the
     * content and the spinner.
     */
    private void setError() {
        new PlaceholderUtils.Builder(null, mPlaceholderContainer)
                .setText(R.string.network_error)
                .setIcon('i')
                .show();
        mContainer.setVisibility(View.GONE);
        mProgressBar.setVisibility(View.GONE);
    }

    /**
     * The posted value is the inverse of removed: true posts false (no longer a favorite) and
     * false posts true, so the same call handles both success and rollback.
     */
    private void removedFromFavorites(boolean removed) {
        if (getActivity() != null) {
            getActivity().supportInvalidateOptionsMenu();
        }
        EventBusImpl.post(new SetFavoriteEvent(!removed));
    }
}
