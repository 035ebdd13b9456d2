/*
 * Shows one artist's pages in a swipeable pager with a tab strip, built from the Artist stored in
 * the fragment arguments. showInstance adds the fragment only when none tagged TAG exists.
 * onCreate rebuilds the Artist and a pager adapter, and onActivityCreated wires up the pager and
 * tabs. The current page is stored in the host activity's intent on pause and read back when the
 * view is set up. Viewing the tweets or videos page adds an attribute to an artist summary event,
 * which LocalyticsService sends on pause.
 */
package com.sellenia.wamp.fragment.artist;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.sellenia.wamp.R;
import com.sellenia.wamp.adapter.ArtistViewPagerAdapter;
import com.sellenia.wamp.fragment.BaseFragment;
import com.sellenia.wamp.model.Artist;
import com.sellenia.wamp.service.LocalyticsService;
import com.sellenia.wamp.view.SlidingTabLayout;

public class ArtistBaseFragment extends BaseFragment {
    public static final String TAG = ArtistBaseFragment.class.getSimpleName();
    private ArtistViewPagerAdapter mAdapter;
    private Artist mArtist;

    @InjectView(R.id.slidingTabs)
    protected SlidingTabLayout mSlidingTabLayout;

    @InjectView(R.id.viewPager)
    protected ViewPager mViewPager;

    private static ArtistBaseFragment newInstance(Artist artist) {
        ArtistBaseFragment fragment = new ArtistBaseFragment();
        Bundle arguments = new Bundle();
        Artist.toBundle(arguments, artist);
        fragment.setArguments(arguments);
        return fragment;
    }

    public static void showInstance(FragmentManager fm, Artist artist, int containerViewId) {
        ArtistBaseFragment fragment = (ArtistBaseFragment) fm.findFragmentByTag(TAG);
        if (fragment == null) {
            fragment = newInstance(artist);
            fm.beginTransaction().replace(containerViewId, fragment, TAG).commit();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mArtist = Artist.fromBundle(getArguments());
        // The child fragment manager nests the pager's pages inside this fragment rather than the
        // activity.
        mAdapter = new ArtistViewPagerAdapter(getChildFragmentManager(), getResources(), mArtist);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.simple_view_pager, container, false);
        ButterKnife.inject(this, view);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Records the page already showing on resume, because the listener only reports later page
        // changes.
        addLocalyticsPageViewedEventAttribute(mViewPager.getCurrentItem());
    }

    @Override
    public void onPause() {
        super.onPause();
        saveCurrentViewPagerItem();
        // The page is saved before the summary event is sent.
        sendLocalyticsEvent();
    }

    private void saveCurrentViewPagerItem() {
        if (mViewPager != null && mViewPager.getAdapter() != null) {
            // Storing the page in the activity's intent lets it outlive this fragment being
            // recreated, as long as the activity and its intent remain.
            getActivity().getIntent().putExtra("view_pager_current_item",
                    mViewPager.getCurrentItem());
        }
    }

    private void sendLocalyticsEvent() {
        // Configuration changes such as rotation pause the fragment without the user leaving the
        // page, so the summary is skipped then.
        if (!getActivity().isChangingConfigurations()) {
            LocalyticsService.getInstance().sendEventArtistPageSummary();
        }
    }

    private void initView() {
        // Keeps up to two pages on each side of the current one alive.
        mViewPager.setOffscreenPageLimit(2);
        mViewPager.setAdapter(mAdapter);
        mViewPager.setCurrentItem(
                getActivity().getIntent().getIntExtra("view_pager_current_item", mAdapter.getDefaultFragment()));
        mViewPager.setVisibility(View.VISIBLE);
        mSlidingTabLayout.setViewPager(mViewPager);
        mSlidingTabLayout.setVisibility(View.VISIBLE);
        mSlidingTabLayout.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                addLocalyticsPageViewedEventAttribute(position);
            }
        });
    }

    private void addLocalyticsPageViewedEventAttribute(int position) {
        // The adapter's getters give page positions to compare against; other pages add no
        // attribute.
        if (position == mAdapter.getArtistTweetsFragment()) {
            LocalyticsService.getInstance().addEventAttribute(
                    "Artist Page Summary", "Viewed Tweets", "Yes");
        } else if (position == mAdapter.getArtistVideosFragment()) {
            LocalyticsService.getInstance().addEventAttribute(
                    "Artist Page Summary", "Viewed Videos", "Yes");
        }
    }
}
