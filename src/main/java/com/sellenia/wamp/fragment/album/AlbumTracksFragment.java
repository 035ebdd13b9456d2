/*
 * Shows an album's tracks in a ListView, grouped into one section per volume, and plays from a
 * tapped track to the end of the album. Tracks come either from a network request keyed by the
 * album id or from a saved bundle. Either way, setItems sorts them, builds a fresh SectionAdapter,
 * and may check and scroll to a requested track. An optional header view shifts every list
 * position by one, so the click, context menu and selection code all correct for it.
 * getSortedTracks flattens the sections back into one list, which both playback and saved state
 * use, and an event bus subscription held between onResume and onPause redraws rows when music
 * state changes.
 */
package com.sellenia.wamp.fragment.album;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sellenia.wamp.R;
import com.sellenia.wamp.adapter.SectionAdapter;
import com.sellenia.wamp.adapter.track.AlbumTrackArrayAdapter;
import com.sellenia.wamp.async.BaseObserver;
import com.sellenia.wamp.comparator.TrackVolumeNumberComparator;
import com.sellenia.wamp.core.EventBusImpl;
import com.sellenia.wamp.enums.PlayContext;
import com.sellenia.wamp.event.MusicStateUpdatedEvent;
import com.sellenia.wamp.factory.MusicFactory;
import com.sellenia.wamp.factory.TrackFactory;
import com.sellenia.wamp.fragment.BaseFragment;
import com.sellenia.wamp.model.Track;
import com.sellenia.wamp.rest.RestError;
import com.sellenia.wamp.service.LocalyticsService;
import com.sellenia.wamp.util.ContextMenuUtils;
import com.sellenia.wamp.util.PlaceholderUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class AlbumTracksFragment extends BaseFragment {
    public static final String TAG = AlbumTracksFragment.class.getSimpleName();

    private static final String ARG_ALBUM_ID = "albumId";
    private static final String ARG_COPYRIGHT = "copyright";
    private static final String ARG_TRACK_ID = "trackId";

    private SectionAdapter mSectionAdapter;

    private View mHeaderView;
    private View mFooterView;
    private ListView mListView;
    private ProgressBar mProgressBar;

    private int mAlbumId;
    private String mCopyright;
    private int mTrackId;

    private Subscription mTracksSubscription;

    public static AlbumTracksFragment newInstance(int albumId, int trackId) {
        return newInstance(albumId, trackId, null);
    }

    public static AlbumTracksFragment newInstance(int albumId, int trackId, String copyright) {
        AlbumTracksFragment fragment = new AlbumTracksFragment();

        Bundle args = new Bundle();
        args.putInt(ARG_ALBUM_ID, albumId);
        args.putString(ARG_COPYRIGHT, copyright);
        args.putInt(ARG_TRACK_ID, trackId);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * An existing fragment found under TAG is returned as is and keeps its own album and track, so
     * the ids passed here apply only when a new fragment is created and committed.
     */
    public static AlbumTracksFragment showInstance(FragmentManager fm, int albumId, int trackId, int containerViewId) {
        AlbumTracksFragment fragment = (AlbumTracksFragment) fm.findFragmentByTag(TAG);
        if (fragment == null) {
            fragment = AlbumTracksFragment.newInstance(albumId, trackId);
            fm.beginTransaction().replace(containerViewId, fragment, TAG).commit();
        }

        return fragment;
    }

    public AlbumTracksFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Requires arguments set through newInstance; onActivityCreated reads them again or
        // replaces them with saved values.
        loadBundleData(getArguments());
        // Starts with an empty adapter so getSortedTracks and refreshAdapter work before any
        // tracks arrive; setItems later replaces it.
        mSectionAdapter = new SectionAdapter(getActivity());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        initView();

        // A state bundle kept by the base fragment, when present, takes priority over the one
        // passed in by the system.
        if (fragmentInstanceState != null) {
            savedInstanceState = fragmentInstanceState;
        }

        if (savedInstanceState != null) {
            loadBundleData(savedInstanceState);
            setItemsFromBundle(savedInstanceState);
        } else {
            loadBundleData(getArguments());
            startLoading();
            loadData();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.list, container, false);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Menu items built with another group id belong to other fragments, so returning false
        // leaves them to those fragments.
        if (item.getGroupId() != getUniqueGroupId()) {
            return false;
        }

        LocalyticsService.getInstance().setCurrentSection(getSectionName());
        AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

        // With a header at list position 0, list position 1 is adapter item 0.
        int position = mHeaderView != null ? menuInfo.position - 1 : menuInfo.position;
        Track track = (Track) mSectionAdapter.getItem(position);
        return ContextMenuUtils.handleTrackContextItem(item.getItemId(), track, getActivity(), getPlayContext(), getPlayContextId());
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        AdapterView.AdapterContextMenuInfo adapterMenuInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
        int position = mHeaderView != null ? adapterMenuInfo.position - 1 : adapterMenuInfo.position;

        Object object = mSectionAdapter.getItem(position);

        if (object instanceof Track) {
            ContextMenuUtils.createContextMenuForTrack(getActivity().getMenuInflater(), menu, (Track) object, getUniqueGroupId());
            menu.findItem(R.id.action_show_album).setVisible(false);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        if (mHeaderView != null) {
            // For example, with a header, tapping list row 4 selects adapter item 3.
            --position;
        }

        Object item = mSectionAdapter.getItem(position);

        LocalyticsService.getInstance().setCurrentSection(getSectionName());

        if (item instanceof Track) {
            // indexOf on the flattened list turns a row among section rows into a track index.
            // With 12 tracks and the tapped one at index 4, subList(4, 12) queues the last 8.
            List<Track> sortedTracks = getSortedTracks();
            int index = sortedTracks.indexOf(item);

            MusicFactory.getInstance().playTracks(sortedTracks.subList(index, sortedTracks.size()), getPlayContext(), getPlayContextId());
            // Clears any check mark that setItems set for a requested track.
            mListView.clearChoices();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Registered only while resumed; events sent while paused are missed, and the refresh
        // below catches up.
        EventBusImpl.register(this);
        refreshAdapter();
    }

    private void refreshAdapter() {
        mSectionAdapter.notifyDataSetChanged();
    }

    @Override
    public void onPause() {
        super.onPause();

        EventBusImpl.unregister(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (mTracksSubscription != null && !mTracksSubscription.isUnsubscribed()) {
            mTracksSubscription.unsubscribe();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The flattened, already sorted tracks are saved with the ids so setItemsFromBundle can
        // rebuild the sections without a request. Before any tracks load, this saves an empty
        // list, which makes a restore fetch again.
        Track.listToBundle(outState, getSortedTracks());
        outState.putInt(ARG_ALBUM_ID, mAlbumId);
        outState.putInt(ARG_TRACK_ID, mTrackId);
        outState.putString(ARG_COPYRIGHT, mCopyright);
    }

    @SuppressWarnings("unused")
    public void onEventMainThread(MusicStateUpdatedEvent musicStateUpdatedEvent) {
        refreshAdapter();
    }

    public PlayContext getPlayContext() {
        return PlayContext.ALBUM;
    }

    public String getPlayContextId() {
        return String.valueOf(mAlbumId);
    }

    public String getSectionName() {
        return "Tracks";
    }

    @Override
    public String getUniqueFragmentId() {
        // For example, a super id of "F" with album 12 and track 5 gives "F__12_5", so each album
        // and track pair gets its own id.
        return String.format("%s_%s", super.getUniqueFragmentId(), "_" + mAlbumId + "_" + mTrackId);
    }

    private void initView() {
        mListView = (ListView) getView().findViewById(R.id.listView);
        mProgressBar = (ProgressBar) getView().findViewById(R.id.progressBar);

        // A header is added only here, so setHeader must run before onActivityCreated.
        if (mHeaderView != null) {
            mListView.addHeaderView(mHeaderView, null, false);
        }

        if (mCopyright != null && !mCopyright.isEmpty()) {
            TextView albumCopyright = (TextView) LayoutInflater.from(getActivity()).inflate(R.layout.copyright_footer, null);
            albumCopyright.setText(mCopyright);
            mFooterView = albumCopyright;
        }

        if (mFooterView != null) {
            mListView.addFooterView(mFooterView, null, false);
        }

        mListView.setOnItemClickListener(this);
        mListView.setOnCreateContextMenuListener(this);
    }

    private void loadBundleData(Bundle bundle) {
        mAlbumId = bundle.getInt(ARG_ALBUM_ID);
        mCopyright = bundle.getString(ARG_COPYRIGHT);
        mTrackId = bundle.getInt(ARG_TRACK_ID);
    }

    private void loadData() {
        mTracksSubscription = TrackFactory.getInstance().getAlbumTracksObservable(mAlbumId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BaseObserver<List<Track>>() {
                    @Override
                    public void onNext(List<Track> tracks) {
                        setItems(tracks);
                        stopLoading();
                    }

                    @Override
                    public void onError(RestError e) {
                        super.onError(e);
                        if (e.isNetworkError()) {
                            new PlaceholderUtils.Builder(null, mPlaceholderContainer)
                                    .setText(R.string.network_error)
                                    .setIcon('i')
                                    .show();
                        } else {
                            setNoContent();
                        }

                        // Hides the spinner in both error branches.
                        mProgressBar.setVisibility(View.GONE);
                    }
                });
    }

    private void setItems(List<Track> items) {
        // Skipped once the fragment is detached, since getActivity and getString need a host.
        if (isAdded()) {
            if (items == null || items.isEmpty()) {
                setNoContent();
            } else {
                // The grouping loop below depends on this order, opening a new section each time a
                // higher volume number appears.
                Collections.sort(items, new TrackVolumeNumberComparator(false));

                int numberOfVolumes = 0;
                List<AlbumTrackArrayAdapter> volumesList = new ArrayList<>();
                mSectionAdapter = new SectionAdapter(getActivity());

                for (Track track : items) {
                    int volumeNumber = track.getVolumeNumber();

                    AlbumTrackArrayAdapter albumTrackArrayAdapter;
                    // For example, volumes 1, 1, 2 create adapter 0, reuse it through get(0), then
                    // create adapter 1. An equal or lower number reuses index volumeNumber - 1, so
                    // volumes are taken to be numbered from 1 without gaps.
                    if (volumeNumber > numberOfVolumes) {
                        numberOfVolumes = volumeNumber;
                        albumTrackArrayAdapter = new AlbumTrackArrayAdapter(getActivity());
                        volumesList.add(albumTrackArrayAdapter);

                        mSectionAdapter.addSection(String.format(getString(R.string.volume), volumeNumber),
                                albumTrackArrayAdapter);
                    } else {
                        albumTrackArrayAdapter = volumesList.get(volumeNumber - 1);
                    }

                    albumTrackArrayAdapter.add(track);
                }

                mListView.setAdapter(mSectionAdapter);

                // A single volume hides the section titles, so the list shows plain tracks.
                if (numberOfVolumes == 1) {
                    mSectionAdapter.setShowHeaders(false);
                }

                // Scans adapter positions for the requested track, skipping non-track rows; if
                // none matches, nothing is checked or scrolled.
                if (mTrackId > 0) {
                    for (int i = 0; i < mSectionAdapter.getCount(); i++) {
                        Object item = mSectionAdapter.getItem(i);
                        if (item instanceof Track) {
                            if (((Track) item).getTrackId() == mTrackId) {
                                // With a header, adapter position i is list position i + 1; i
                                // changes only just before break, so the scan itself is
                                // unaffected.
                                if (mHeaderView != null) {
                                    ++i;
                                }

                                mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
                                mListView.setItemChecked(i, true);
                                mListView.setSelection(i);
                                break;
                            }
                        }
                    }
                } else {
                    // Without a requested track, the list scrolls to the position
                    // getFirstVisiblePosition returns.
                    mListView.setSelection(getFirstVisiblePosition());
                }

                PlaceholderUtils.hide(mListView, mPlaceholderContainer);
            }
        }
    }

    private void setItemsFromBundle(Bundle bundle) {
        List<Track> tracks = Track.listFromBundle(bundle);
        // An empty or missing saved list falls back to a fresh request, with the loading state
        // shown.
        if (tracks == null || tracks.isEmpty()) {
            startLoading();
            loadData();
        } else {
            setItems(tracks);
        }
    }

    private void setNoContent() {
        new PlaceholderUtils.Builder(mListView, mPlaceholderContainer).show();

        if (mHeaderView != null) {
            // The header's height is known only after layout, so this listener waits for layout,
            // removes itself so it runs once, and pushes the placeholder down by that height.
            mHeaderView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    mHeaderView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                    ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) mPlaceholderContainer.getLayoutParams();
                    layoutParams.topMargin = mHeaderView.getHeight();
                    mPlaceholderContainer.setLayoutParams(layoutParams);
                }
            });
        }
    }

    private void startLoading() {
        mListView.setVisibility(View.GONE);
        mProgressBar.setVisibility(View.VISIBLE);
    }

    private void stopLoading() {
        mListView.setVisibility(View.VISIBLE);
        mProgressBar.setVisibility(View.GONE);
    }

    private List<Track> getSortedTracks() {
        List<Track> sortedTracks = new ArrayList<>();
        // Each section adapter is an AlbumTrackArrayAdapter, as built in setItems; joining them in
        // section order reproduces the sorted track order.
        for (Adapter adapter : mSectionAdapter.getAllAdapters()) {
            sortedTracks.addAll(((AlbumTrackArrayAdapter) adapter).getAllItems());
        }
        return sortedTracks;
    }

    /**
     * Must be called before onActivityCreated for the header to be added; a non-null header also
     * turns on the one-position offset used throughout.
     */
    public void setHeader(View headerView) {
        mHeaderView = headerView;
    }

    public void setFooter(View footerView) {
        mFooterView = footerView;
    }
}
