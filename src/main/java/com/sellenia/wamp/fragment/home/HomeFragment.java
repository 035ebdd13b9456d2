/*
 * Builds the home screen. On every resume it places a promotion pager and three headed editorial
 * sections (playlists, albums, tracks) into its layout, then restores a saved scroll offset once
 * layout is done. On pause it stores the current scroll offset and, unless the activity is being
 * recreated for a configuration change, sends a promotions analytics event. Clicking a section
 * title sets the analytics section, tags a more-button event and navigates to the full featured
 * list. Views are bound in onCreateView, so setContent and onPause depend on that having run.
 */
package com.sellenia.wamp.fragment.home;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ScrollView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.sellenia.wamp.R;
import com.sellenia.wamp.factory.NavigationFactory;
import com.sellenia.wamp.fragment.BaseFragment;
import com.sellenia.wamp.fragment.EditorialAlbumsFragment;
import com.sellenia.wamp.fragment.EditorialPlaylistsFragment;
import com.sellenia.wamp.fragment.EditorialTracksFragment;
import com.sellenia.wamp.fragment.HeaderFragment;
import com.sellenia.wamp.fragment.PromotionElementsViewPagerFragment;
import com.sellenia.wamp.service.LocalyticsService;

public class HomeFragment extends BaseFragment {
    private static final String PATH_NEW = "new";

    private static final String TYPE_FEATURED = "featured";

    public static final String TAG = HomeFragment.class.getSimpleName();

    @InjectView(R.id.scrollView)
    ScrollView mScrollView;

    @InjectView(R.id.videosTitle)
    View videosTitle;

    @InjectView(R.id.videos)
    View videos;

    @InjectView(R.id.playlistsDivider)
    View playlistsDivider;

    /**
     * Reuses a fragment already registered under TAG, the simple class name, in the given manager,
     * so showing home again does not add a duplicate; otherwise it builds a fresh one.
     */
    public static HomeFragment getInstance(FragmentManager fm) {
        HomeFragment fragment = (HomeFragment) fm.findFragmentByTag(TAG);
        if (fragment == null) {
            fragment = newInstance();
        }
        return fragment;
    }

    public static HomeFragment newInstance() {
        return new HomeFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_home, container, false);
        // Fills the annotated fields and click bindings through the generated injector;
        // mScrollView and the other fields are null until this runs.
        ButterKnife.inject(this, view);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume, not only the first, so all sections are placed again each time the
        // fragment returns to the foreground.
        setContent();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Saves the pixel scroll offset through BaseFragment; setContent reads it back with
        // getFirstVisiblePosition after the next layout.
        putFirstVisiblePosition(mScrollView.getScrollY());

        sendLocalyticsEvent();
    }

    private void sendLocalyticsEvent() {
        // A pause caused by a configuration change such as rotation sends no event; only other
        // pauses do.
        if (!getActivity().isChangingConfigurations()) {
            LocalyticsService.getInstance().sendEventPromotions();
        }
    }

    /**
     * Needs the fragment manager and mScrollView, so it only works after onCreateView. Every
     * section asks for type featured and path new, with its item count taken from an integer
     * resource.
     */
    public void setContent() {
        // Promotion elements
        PromotionElementsViewPagerFragment.showInstance(getFragmentManager(), R.id.promotionElements);

        // Playlists
        HeaderFragment.showInstance(getFragmentManager(), 'M', getString(R.string.playlists), R.id.playlistsTitle);
        EditorialPlaylistsFragment.showInstance(getFragmentManager(),
                TYPE_FEATURED, PATH_NEW, false, false,
                getResources().getInteger(R.integer.home_fragment_number_of_playlists),
                R.id.playlists, false);

        // Albums
        HeaderFragment.showInstance(getFragmentManager(), 'A', getString(R.string.albums), R.id.albumsTitle);
        EditorialAlbumsFragment.showInstance(getFragmentManager(),
                TYPE_FEATURED, PATH_NEW, false, false,
                getResources().getInteger(R.integer.home_fragment_number_of_albums),
                R.id.albums);

        // Tracks
        HeaderFragment.showInstance(getFragmentManager(), 'G', getString(R.string.tracks), R.id.tracksTitle);
        EditorialTracksFragment.showInstance(getFragmentManager(),
                TYPE_FEATURED, PATH_NEW, false, false,
                getResources().getInteger(R.integer.home_fragment_number_of_tracks),
                R.id.tracks);

        // Restore the saved scroll position once the layout is done
        mScrollView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removing the listener first makes the restore run once per setContent; left in
                // place, every later layout pass would snap the scroll back.
                mScrollView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                // Posting defers the scroll until after the current layout pass has finished.
                mScrollView.post(new Runnable() {
                    @Override
                    public void run() {
                        mScrollView.scrollTo(0, getFirstVisiblePosition());
                    }
                });
            }
        });
    }

    @OnClick(R.id.videosTitle)
    protected void videosTitleClicked() {
        // Sets the section, then tags the more-button event, then navigates; the other three
        // handlers follow the same order with their own section name.
        LocalyticsService.getInstance().setCurrentSection("Videos/New");
        LocalyticsService.getInstance().tagEventMoreButton();

        NavigationFactory.getInstance().showFeaturedVideos(getActivity());
    }

    @OnClick(R.id.playlistsTitle)
    protected void playlistsTitleClicked() {
        LocalyticsService.getInstance().setCurrentSection("Playlists/New");
        LocalyticsService.getInstance().tagEventMoreButton();

        NavigationFactory.getInstance().showFeaturedPlaylists(getActivity());
    }

    @OnClick(R.id.albumsTitle)
    protected void albumsTitleClicked() {
        LocalyticsService.getInstance().setCurrentSection("Albums/New");
        LocalyticsService.getInstance().tagEventMoreButton();

        NavigationFactory.getInstance().showFeaturedAlbums(getActivity());
    }

    @OnClick(R.id.tracksTitle)
    protected void tracksTitleClicked() {
        LocalyticsService.getInstance().setCurrentSection("Tracks/New");
        LocalyticsService.getInstance().tagEventMoreButton();

        NavigationFactory.getInstance().showFeaturedTracks(getActivity());
    }
}
