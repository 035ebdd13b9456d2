/*
 * Shows editorial items of one collection kind (videos, playlists, albums or tracks) as tabbed
 * pages in a ViewPager. onActivityCreated reads type and collection from the arguments, then
 * builds the pager straight from saved items if a restored bundle has them. Otherwise it fetches
 * items for the type through EditorialModule, and mObserver keeps the ones matching the collection
 * before building the pager. setViewPagerContent picks the adapter, restores the page index that
 * onPause stored in the activity's intent, and hides the tabs when there is only one page.
 * onDestroy cancels the pending fetch.
 */
package com.sellenia.wamp.fragment;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.sellenia.wamp.R;
import com.sellenia.wamp.adapter.AlbumsViewPagerAdapter;
import com.sellenia.wamp.adapter.PlaylistsViewPagerAdapter;
import com.sellenia.wamp.adapter.TracksViewPagerAdapter;
import com.sellenia.wamp.adapter.VideosViewPagerAdapter;
import com.sellenia.wamp.async.BaseObserver;
import com.sellenia.wamp.model.EditorialItem;
import com.sellenia.wamp.module.EditorialModule;
import com.sellenia.wamp.rest.RestError;
import com.sellenia.wamp.util.PlaceholderUtils;
import com.sellenia.wamp.util.ViewUtils;
import com.sellenia.wamp.view.SlidingTabLayout;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class EditorialItemViewPagerFragment extends BaseFragment {
    public static final String TAG = EditorialItemViewPagerFragment.class.getSimpleName();

    public static final String TYPE_FEATURED = "featured";

    public static final String COLLECTION_VIDEOS = "videos";
    public static final String COLLECTION_PLAYLISTS = "playlists";
    public static final String COLLECTION_ALBUMS = "albums";
    public static final String COLLECTION_TRACKS = "tracks";

    /**
     * The same three keys serve the arguments and the saved state, so loadBundleData can read
     * either bundle.
     */
    private static final String ARG_TYPE = "type";
    private static final String ARG_COLLECTION = "collection";
    private static final String ARG_ITEMS = "items";

    private ViewPager mViewPager;
    private String mType;
    private String mCollection;
    /**
     * Null until either restored or fetched; it is written to saved state only when it holds at
     * least one item.
     */
    ArrayList<EditorialItem> mItems;
    private SlidingTabLayout mSlidingTabLayout;

    private FragmentStatePagerAdapter mAdapter;

    /**
     * Holds the fetch started in onActivityCreated so onDestroy can cancel it.
     */
    private Subscription mSubscription;

    /**
     * An existing fragment under TAG is returned as is, and type and collection are ignored. A new
     * fragment is only created, not added to the manager.
     */
    public static EditorialItemViewPagerFragment getInstance(FragmentManager fm, String type, String collection) {
        EditorialItemViewPagerFragment fragment = (EditorialItemViewPagerFragment) fm.findFragmentByTag(TAG);

        if (fragment == null) {
            fragment = newInstance(type, collection);
        }

        return fragment;
    }

    public static EditorialItemViewPagerFragment newInstance(String type, String collection) {
        EditorialItemViewPagerFragment fragment = new EditorialItemViewPagerFragment();
        Bundle args = new Bundle();
        args.putString(ARG_TYPE, type);
        args.putString(ARG_COLLECTION, collection);
        fragment.setArguments(args);

        return fragment;
    }

    public EditorialItemViewPagerFragment() {
        isStateFul = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.simple_view_pager, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Arguments are read before anything else so mType and mCollection, which
        // getUniqueFragmentId combines, are set from this point on.
        loadBundleData(getArguments());

        super.onActivityCreated(savedInstanceState);

        initView();
        // State kept by the base class in fragmentInstanceState takes precedence over the bundle
        // passed in by the system.
        if (fragmentInstanceState != null) {
            savedInstanceState = fragmentInstanceState;
        }

        // Only a bundle that contains items skips the network; loading it also overwrites type and
        // collection with the saved values.
        if (savedInstanceState != null && savedInstanceState.containsKey(ARG_ITEMS)) {
            loadBundleData(savedInstanceState);
            setViewPagerContent();
        } else {
            // With a null or empty type nothing is fetched and the pager stays without an adapter.
            if (mType != null && !mType.isEmpty()) {
                Observable<List<EditorialItem>> observable = EditorialModule.getInstance().getEditorialItems(mType);
                // Work runs on the IO scheduler and results arrive on the main thread, so
                // mObserver can touch views directly.
                mSubscription = observable
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(mObserver);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // An empty or null list is not saved, so the key is absent and the restored fragment
        // fetches again instead of showing an empty pager.
        if (mItems != null && !mItems.isEmpty()) {
            outState.putString(ARG_TYPE, mType);
            outState.putString(ARG_COLLECTION, mCollection);
            outState.putSerializable(ARG_ITEMS, mItems);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if (mViewPager != null && mViewPager.getAdapter() != null) {
            // The index is kept in the activity's intent so it outlives this fragment instance;
            // setViewPagerContent reads it back, defaulting to 0.
            getActivity().getIntent().putExtra("view_pager_current_item", mViewPager.getCurrentItem());
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (mSubscription != null) {
            mSubscription.unsubscribe();
        }
    }

    /**
     * Needs the view from onCreateView to exist, so it can only run after that callback.
     */
    private void initView() {
        mSlidingTabLayout = (SlidingTabLayout) getView().findViewById(R.id.slidingTabs);
        mViewPager = (ViewPager) getView().findViewById(R.id.viewPager);
    }

    private void loadBundleData(Bundle bundle) {
        if (bundle != null) {
            mType = bundle.getString(ARG_TYPE);
            mCollection = bundle.getString(ARG_COLLECTION);
            // The arguments never carry items, so on the first call mItems is set to null here.
            mItems = (ArrayList<EditorialItem>) bundle.getSerializable(ARG_ITEMS);
        }
    }

    private void setViewPagerContent() {
        // An adapter is chosen only when mCollection equals one of the four COLLECTION_ constants.
        switch (mCollection) {
            case COLLECTION_VIDEOS:
                mAdapter = new VideosViewPagerAdapter(getChildFragmentManager(), mType, mItems);
                break;
            case COLLECTION_PLAYLISTS:
                mAdapter = new PlaylistsViewPagerAdapter(getChildFragmentManager(), mType, mItems);
                break;
            case COLLECTION_ALBUMS:
                mAdapter = new AlbumsViewPagerAdapter(getChildFragmentManager(), mType, mItems);
                break;
            case COLLECTION_TRACKS:
                mAdapter = new TracksViewPagerAdapter(getChildFragmentManager(), mType, mItems);
                break;
        }

        mViewPager.setAdapter(mAdapter);

        // Restores the page stored by onPause, or the first page when none was stored.
        mViewPager.setCurrentItem(getActivity().getIntent().getIntExtra("view_pager_current_item", 0));
        mViewPager.setVisibility(View.VISIBLE);

        mSlidingTabLayout.setViewPager(mViewPager);

        // Tabs show only when there is more than one page: 2 items show them, while 1 or 0 hide
        // them.
        if (mItems.size() > 1) {
            ViewUtils.setViewVisible(mSlidingTabLayout);
        } else {
            ViewUtils.setViewGone(mSlidingTabLayout);
        }
    }

    private BaseObserver<List<EditorialItem>> mObserver = new BaseObserver<List<EditorialItem>>() {
        @Override
        public void onNext(List<EditorialItem> editorialItems) {
            // A new list replaces any previous one. Each item is kept only if its flag for the
            // current collection is true. With collection "albums", an item whose getHasAlbums is
            // true is kept, and one that only has videos is dropped.
            mItems = new ArrayList<>();

            for (EditorialItem editorialItem : editorialItems) {
                if (mCollection.equals(COLLECTION_VIDEOS) && editorialItem.getHasVideos()) {
                    mItems.add(editorialItem);
                } else if (mCollection.equals(COLLECTION_PLAYLISTS) && editorialItem.getHasPlaylists()) {
                    mItems.add(editorialItem);
                } else if (mCollection.equals(COLLECTION_ALBUMS) && editorialItem.getHasAlbums()) {
                    mItems.add(editorialItem);
                } else if (mCollection.equals(COLLECTION_TRACKS) && editorialItem.getHasTracks()) {
                    mItems.add(editorialItem);
                }
            }

            // The pager is built even when no item passed the filter.
            setViewPagerContent();
        }

        @Override
        public void onError(RestError e) {
            super.onError(e);
            // Covers the pager with a placeholder showing the network error text in the base
            // class's placeholder container.
            new PlaceholderUtils.Builder(mViewPager, mPlaceholderContainer)
                    .setText(R.string.network_error)
                    .setIcon('i')
                    .show();
        }
    };

    @Override
    public String getUniqueFragmentId() {
        // With a base id "B", type "featured" and collection "videos", the result is
        // "B_featured_videos".
        return String.format("%s_%s", super.getUniqueFragmentId(), mType + "_" + mCollection);
    }
}
