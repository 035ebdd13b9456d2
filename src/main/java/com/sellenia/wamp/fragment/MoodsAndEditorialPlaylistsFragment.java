/*
 * Builds a browse screen that stacks a moods section and a short list of newly featured editorial
 * playlists inside one ScrollView. On each resume, setContent places the child fragments into
 * their containers and wires the playlists title to open the full featured list. On each pause,
 * the vertical scroll offset is saved through putFirstVisiblePosition. After the next layout the
 * saved offset is applied again, so returning to the screen keeps its previous position.
 */
package com.sellenia.wamp.fragment;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ScrollView;

import com.sellenia.wamp.R;
import com.sellenia.wamp.factory.NavigationFactory;
import com.sellenia.wamp.service.LocalyticsService;

public class MoodsAndEditorialPlaylistsFragment extends BaseFragment {

    public static final String TAG = MoodsAndEditorialPlaylistsFragment.class.getSimpleName();
    /**
     * The type and path together select the new featured playlists passed to
     * EditorialPlaylistsFragment.
     */
    private static final String TYPE_FEATURED = "featured";
    private static final String PATH_NEW = "new";
    private ScrollView mScrollView;

    public static MoodsAndEditorialPlaylistsFragment getInstance(FragmentManager fm) {
        MoodsAndEditorialPlaylistsFragment fragment = (MoodsAndEditorialPlaylistsFragment) fm.findFragmentByTag(TAG);

        if (fragment == null) {
            fragment = newInstance();
        }

        return fragment;
    }

    public static MoodsAndEditorialPlaylistsFragment newInstance() {
        return new MoodsAndEditorialPlaylistsFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_moods_and_editorial_playlists, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Bound here, before onResume and onPause, which both rely on it.
        mScrollView = (ScrollView) getView().findViewById(R.id.scrollView);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume, not only the first, so the child fragments and the click listener
        // are set again each time the screen returns.
        setContent();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stores the vertical pixel offset, e.g. 840 after scrolling that far, which the layout
        // listener in setContent scrolls back to.
        putFirstVisiblePosition(mScrollView.getScrollY());
    }

    public void setContent() {
        MoodsFragment.showInstance(getFragmentManager(), false, R.id.moods);

        FrameLayout playlistsTitle = (FrameLayout) getView().findViewById(R.id.playlistsTitle);
        playlistsTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The analytics section is set before the more-button event is tagged, and then
                // the full featured list opens.
                LocalyticsService.getInstance().setCurrentSection("Playlists/New");
                LocalyticsService.getInstance().tagEventMoreButton();
                NavigationFactory.getInstance().showFeaturedPlaylists(getActivity());
            }
        });

        HeaderFragment.showInstance(
                getFragmentManager(),
                'M',
                getString(R.string.playlists),
                R.id.playlistsTitle
        );

        // The number of playlists shown comes from the moods_fragment_number_of_playlists integer
        // resource.
        EditorialPlaylistsFragment.showInstance(
                getFragmentManager(),
                TYPE_FEATURED,
                PATH_NEW,
                false,
                false,
                getResources().getInteger(R.integer.moods_fragment_number_of_playlists),
                R.id.playlists,
                false
        );

        // restore the saved scroll position once the content has been laid out
        mScrollView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {

                // Removed on the first callback, so the scroll is restored once per setContent and
                // not on every later layout, which would keep pulling the view back.
                mScrollView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                // Posting defers the scroll until after the current layout pass, when the child
                // content has its height.
                mScrollView.post(new Runnable() {
                    @Override
                    public void run() {
                        mScrollView.scrollTo(0, getFirstVisiblePosition());
                    }
                });
            }
        });
    }
}
