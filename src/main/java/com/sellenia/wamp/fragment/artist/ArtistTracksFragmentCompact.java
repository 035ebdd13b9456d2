/*
 * Shows a fixed list of tracks in a NonScrollableListView, with no paging or loading state.
 * newInstance puts the tracks into the arguments bundle, and setContent copies them into a
 * TrackArrayAdapter once the activity exists. This fragment builds no presenter: the owner must
 * call setPresenter before any click, context menu or getUniqueFragmentId call, since all of them
 * use it. While resumed, it listens on EventBusImpl for MusicStateUpdatedEvent and redraws its
 * rows.
 */
package com.sellenia.wamp.fragment.artist;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.sellenia.wamp.R;
import com.sellenia.wamp.adapter.track.TrackArrayAdapter;
import com.sellenia.wamp.core.EventBusImpl;
import com.sellenia.wamp.event.MusicStateUpdatedEvent;
import com.sellenia.wamp.fragment.BaseFragment;
import com.sellenia.wamp.model.Track;
import com.sellenia.wamp.presenter.ArtistTracksPresenter;
import com.sellenia.wamp.widgets.NonScrollableListView;

import java.util.ArrayList;
import java.util.List;

public class ArtistTracksFragmentCompact extends BaseFragment {
    public static final String TAG = ArtistTracksFragmentCompact.class.getSimpleName();

    @InjectView(R.id.listView) protected NonScrollableListView mListView;

    private ArtistTracksPresenter mArtistTracksPresenter;
    private TrackArrayAdapter<Track> mTracksAdapter;

    /**
     * The track list is written into the arguments, so it survives the system recreating the
     * fragment and is read back in setContent.
     */
    private static ArtistTracksFragmentCompact newInstance(List<Track> tracks) {
        ArtistTracksFragmentCompact fragment = new ArtistTracksFragmentCompact();

        Bundle args = new Bundle();
        Track.listToBundle(args, tracks);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * The tag includes the container id so that each container holds its own instance; for
     * example, container 100 gives the tag "ArtistTracksFragmentCompact100". A new fragment is
     * placed and committed only when none is found, and an existing one keeps its original tracks.
     */
    public static ArtistTracksFragmentCompact showInstance(FragmentManager fm, List<Track> tracks, int containerViewId) {
        String tag = TAG + containerViewId;
        ArtistTracksFragmentCompact fragment = (ArtistTracksFragmentCompact) fm.findFragmentByTag(tag);

        if (fragment == null) {
            fragment = newInstance(tracks);
            fm.beginTransaction().replace(containerViewId, fragment, tag).commit();
        }

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The adapter is created once per fragment instance, while views may be rebuilt several
        // times, so it keeps its items across view recreation.
        mTracksAdapter = new TrackArrayAdapter<>(getActivity(), true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.non_scrollable_list, container, false);
        ButterKnife.inject(this, view);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        initView();
        // The adapter must be attached before it is filled.
        setContent();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Registering only while resumed means events that arrive while paused are missed, so the
        // list is refreshed once on every resume.
        EventBusImpl.register(this);

        mTracksAdapter.notifyDataSetChanged();
    }

    @Override
    public void onPause() {
        super.onPause();

        EventBusImpl.unregister(this);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        AdapterView.AdapterContextMenuInfo adapterMenuInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
        Track track = mTracksAdapter.getItem(adapterMenuInfo.position);

        mArtistTracksPresenter.onCreateContextMenu(menu, getActivity().getMenuInflater(), track, getUniqueGroupId());
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Menu items created by other fragments carry a different group id and are passed on by
        // returning false.
        if (item.getGroupId() != getUniqueGroupId()) {
            return false;
        }

        AdapterView.AdapterContextMenuInfo adapterMenuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        Track track = mTracksAdapter.getItem(adapterMenuInfo.position);

        return mArtistTracksPresenter.onContextItemSelected(item, getActivity(), track);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // Plays from the tapped track to the end of the list; with 5 tracks and position 2, tracks
        // 2, 3 and 4 are sent. The subList view is copied into a new list so later adapter changes
        // cannot alter it.
        List<Track> tracksToPlay = new ArrayList<>(mTracksAdapter.getAllItems().subList(position, mTracksAdapter.getCount()));
        mArtistTracksPresenter.onItemClick(tracksToPlay);
    }

    /**
     * Redraws the rows whenever the music state changes. It only receives events between onResume
     * and onPause.
     */
    public void onEventMainThread(MusicStateUpdatedEvent event) {
        mTracksAdapter.notifyDataSetChanged();
    }

    @Override
    public String getUniqueFragmentId() {
        return String.format("%s_%s", super.getUniqueFragmentId(), mArtistTracksPresenter.getUniqueId());
    }

    private void initView() {
        mListView.setAdapter(mTracksAdapter);
        mListView.setOnItemClickListener(this);
        mListView.setOnCreateContextMenuListener(this);
    }

    private void setContent() {
        List<Track> tracks = Track.listFromBundle(getArguments());
        // onActivityCreated runs again whenever the view is rebuilt on the same instance, and the
        // adapter already holds the tracks then, so this check prevents adding them twice.
        if (mTracksAdapter.getCount() == 0) {
            mTracksAdapter.addAll(tracks);
        }
    }

    /**
     * Must be called before the list can be tapped or long-pressed.
     */
    public void setPresenter(ArtistTracksPresenter artistTracksPresenter) {
        mArtistTracksPresenter = artistTracksPresenter;
    }
}
