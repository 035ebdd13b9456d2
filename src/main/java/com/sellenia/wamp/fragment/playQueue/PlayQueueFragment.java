/*
 * Shows the play queue held by PlayQueueFactory as a drag-and-drop list and keeps the list in step
 * with it. onResume registers for bus events and reloads through setTracks, which either refills
 * the adapter and marks the current track or shows a placeholder when the queue is empty. Bus
 * events only reach the fragment between onResume and onPause, and they redraw or reload the list.
 * In edit mode the TouchInterceptor's remove and drop callbacks change the queue and reload it.
 * Counts of removals, moves and skips and a cleared-queue flag survive recreation through saved
 * state, and are reported and reset on pause unless the activity is changing configuration.
 */
package com.sellenia.wamp.fragment.playQueue;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Toast;

import com.sellenia.wamp.R;
import com.sellenia.wamp.adapter.track.PlayQueueTrackArrayAdapter;
import com.sellenia.wamp.core.EventBusImpl;
import com.sellenia.wamp.core.UserSession;
import com.sellenia.wamp.event.MusicStateUpdatedEvent;
import com.sellenia.wamp.event.MusicTrackUpdatedEvent;
import com.sellenia.wamp.event.PlayQueueUpdatedEvent;
import com.sellenia.wamp.event.ShuffleModeChangedEvent;
import com.sellenia.wamp.factory.MusicFactory;
import com.sellenia.wamp.factory.PlayQueueFactory;
import com.sellenia.wamp.factory.PlaylistFactory;
import com.sellenia.wamp.fragment.BaseFragment;
import com.sellenia.wamp.model.PlayQueueTrack;
import com.sellenia.wamp.model.Track;
import com.sellenia.wamp.service.LocalyticsService;
import com.sellenia.wamp.util.ContextMenuUtils;
import com.sellenia.wamp.util.PlaceholderUtils;
import com.sellenia.wamp.util.ToastUtils;
import com.sellenia.wamp.widgets.TouchInterceptor;

import java.util.List;

public class PlayQueueFragment extends BaseFragment implements TouchInterceptor.RemoveListener, TouchInterceptor.DropListener {
    public static final String TAG = PlayQueueFragment.class.getSimpleName();
    /**
     * Bundle keys for the analytics state below; the edit-mode flag is saved under its own literal
     * key.
     */
    private static final String SKIP_TRACK = "skipTrack";
    private static final String DELETED_PLAY_QUEUE = "deletedPlayQueue";
    private static final String NR_OF_DELETED_TRACKS = "nrOfDeletedTracks";
    private static final String NR_OF_MOVED_TRACKS = "nrOfMovedTracks";
    private TouchInterceptor listView;
    private PlayQueueTrackArrayAdapter<Track> tracksAdapter;
    /**
     * Holds only the flag restored in onCreate; the live edit state is the adapter's, read through
     * isEditMode.
     */
    private boolean mEditMode;
    /**
     * These four fields collect analytics since the last report, and tagLocalyticsEvent sends and
     * resets them.
     */
    private boolean mSkipTrack;
    private boolean mDeletedPlayQueue;
    private int mNrOfDeletedTracks;
    private int mNrOfMovedTracks;

    public static PlayQueueFragment newInstance() {
        return new PlayQueueFragment();
    }

    /**
     * Returns the fragment already registered with the manager under TAG, else a new one; a new
     * one is only found by later calls once the caller adds it with TAG.
     */
    public static PlayQueueFragment getInstance(FragmentManager fm) {
        PlayQueueFragment fragment = (PlayQueueFragment) fm.findFragmentByTag(TAG);

        if (fragment == null) {
            fragment = PlayQueueFragment.newInstance();
        }

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The adapter is created before any view exists, so isEditMode and onSaveInstanceState can
        // use it, and initView attaches this same instance to each new list.
        tracksAdapter = new PlayQueueTrackArrayAdapter<>(getActivity());

        // Restoring the counters keeps a configuration change from losing actions not yet
        // reported.
        if (savedInstanceState != null) {
            mEditMode = savedInstanceState.getBoolean("is_edit_mode");
            mDeletedPlayQueue = savedInstanceState.getBoolean(DELETED_PLAY_QUEUE);
            mNrOfDeletedTracks = savedInstanceState.getInt(NR_OF_DELETED_TRACKS);
            mNrOfMovedTracks = savedInstanceState.getInt(NR_OF_MOVED_TRACKS);
            mSkipTrack = savedInstanceState.getBoolean(SKIP_TRACK);
        }

        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.drag_n_drop_list, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        initView();
    }

    private void initView() {
        listView = (TouchInterceptor) getView().findViewById(R.id.listView);
        // The list starts hidden; setTracks, run on resume, chooses between the list and the
        // placeholder.
        listView.setVisibility(View.GONE);
        listView.setAdapter(tracksAdapter);
        listView.setOnItemClickListener(this);
        listView.setOnCreateContextMenuListener(this);
        // Restores the scroll offset that saveListViewPositions stored on pause.
        listView.setSelectionFromTop(getFirstVisiblePosition(), getViewTop());

        // The adapter is fresh from onCreate, so one toggle reapplies edit mode and wires the drag
        // listeners to this new list.
        if (mEditMode) {
            toggleEditMode();
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // The track context menu is offered only outside edit mode.
        if (!isEditMode()) {
            AdapterView.AdapterContextMenuInfo adapterMenuInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
            int position = adapterMenuInfo.position;
            Track track = tracksAdapter.getItem(position);
            // Items are tagged with this fragment's group id so onContextItemSelected can tell its
            // own selections from other fragments'.
            ContextMenuUtils.createContextMenuForTrack(getActivity().getMenuInflater(), menu, track, getUniqueGroupId());
            // Shows removal and hides both queue-insertion actions, because the track is already
            // in the queue.
            menu.findItem(R.id.action_remove_from_play_queue).setVisible(true);
            menu.findItem(R.id.action_queue_as_next).setVisible(false);
            menu.findItem(R.id.action_queue_as_last).setVisible(false);

            super.onCreateContextMenu(menu, v, menuInfo);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Selections from menus built by other fragments arrive here too; returning false lets
        // them be handled elsewhere.
        if (item.getGroupId() != getUniqueGroupId()) {
            return false;
        }

        LocalyticsService.getInstance().setCurrentSection(getSectionName());

        AdapterView.AdapterContextMenuInfo adapterMenuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        int position = adapterMenuInfo.position;
        Track track = tracksAdapter.getItem(position);

        if (item.getItemId() == R.id.action_remove_from_play_queue) {
            // Removal goes through the same remove method as a swipe, so it is counted too.
            remove(position);

            LocalyticsService.getInstance().tagEventContextMenuSummary("Remove From Play Queue", track.getTrackId(), track.getTitle(), "Track");

            return true;
        }

        return ContextMenuUtils.handleTrackContextItem(item.getItemId(), track, getActivity());
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.play_queue_actions, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        boolean isLoggedIn = UserSession.getInstance().isLoggedIn();

        // Adding to a playlist is offered only to logged-in users, and exactly one of the enter
        // and exit edit items is visible.
        menu.findItem(R.id.action_add_to_playlist).setVisible(isLoggedIn);
        menu.findItem(R.id.action_enter_edit_mode).setVisible(!isEditMode());
        menu.findItem(R.id.action_exit_edit_mode).setVisible(isEditMode());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        LocalyticsService.getInstance().setCurrentSection("Action Bar");

        int itemId = item.getItemId();
        String action;
        if (itemId == R.id.action_add_to_playlist) {
            action = "Add To Playlist";
            PlaylistFactory.getInstance().addPlayQueueToPlaylist(PlayQueueTrack.convertListToTracks(PlayQueueFactory.getInstance().getAll()));
        } else if (itemId == R.id.action_empty_play_queue) {
            action = "Empty Play Queue";
            // The flag is set even when the warning below stops the queue from being cleared.
            mDeletedPlayQueue = true;

            // With exactly one track the queue is left as is and a warning is shown; any other
            // count, zero included, is cleared and reloaded, which brings up the placeholder.
            if (PlayQueueFactory.getInstance().getCount() == 1) {
                ToastUtils.show(R.string.remove_playing_track_warning, Toast.LENGTH_SHORT);
            } else {
                PlayQueueFactory.getInstance().clear();

                setTracks(false);
            }
        } else if (itemId == R.id.action_enter_edit_mode) {
            action = "Enter Edit Mode";
            // Both edit items call toggleEditMode, which also rebuilds the menu so the opposite
            // item appears.
            toggleEditMode();
        } else if (itemId == R.id.action_exit_edit_mode) {
            action = "Exit Edit Mode";
            toggleEditMode();
        } else {
            // Unhandled items go to the superclass and are not tagged.
            return super.onOptionsItemSelected(item);
        }

        LocalyticsService.getInstance().tagEventContextMenuSummary(action, "Screen");

        return true;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        if (!isEditMode()) {
            // Taps are ignored in edit mode; outside it a tap jumps playback to that queue
            // position and counts as a skip.
            mSkipTrack = true;
            MusicFactory.getInstance().playTrackFromQueue(position);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // While paused no events arrive, so onResume reloads the whole list to catch up.
        EventBusImpl.unregister(this);

        saveListViewPositions();

        tagLocalyticsEvent();
    }

    private void saveListViewPositions() {
        // Save position
        putFirstVisiblePosition(listView.getFirstVisiblePosition());

        // This is null when the list has no children; putViewTop gets it as is.
        View v = listView.getChildAt(0);
        putViewTop(v);
    }

    private void tagLocalyticsEvent() {
        // Reporting is skipped during a configuration change so the counts carry over in saved
        // state and are sent once, on a real pause.
        if (!getActivity().isChangingConfigurations()) {
            LocalyticsService.getInstance().tagEventPlayQueueSummary(mDeletedPlayQueue, mNrOfDeletedTracks, mNrOfMovedTracks, mSkipTrack);
            mDeletedPlayQueue = false;
            mNrOfDeletedTracks = 0;
            mNrOfMovedTracks = 0;
            mSkipTrack = false;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        EventBusImpl.register(this);

        // Scrolls to the current track on resume; event-driven reloads pass false and keep the
        // user's scroll.
        setTracks(true);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Edit mode is read from the adapter, which reflects toggles made since onCreate.
        outState.putBoolean("is_edit_mode", isEditMode());
        outState.putBoolean(DELETED_PLAY_QUEUE, mDeletedPlayQueue);
        outState.putInt(NR_OF_DELETED_TRACKS, mNrOfDeletedTracks);
        outState.putInt(NR_OF_MOVED_TRACKS, mNrOfMovedTracks);
        outState.putBoolean(SKIP_TRACK, mSkipTrack);
    }

    public void onEventMainThread(MusicStateUpdatedEvent event) {
        // Redraws the rows, without reloading the queue.
        tracksAdapter.notifyDataSetChanged();
    }

    @SuppressWarnings("unused")
    public void onEventMainThread(MusicTrackUpdatedEvent event) {
        // Only the current-track marker moves; the list does not scroll.
        setCurrentPosition(false);
    }

    @SuppressWarnings("unused")
    public void onEventMainThread(PlayQueueUpdatedEvent event) {
        setTracks(false);
    }

    @SuppressWarnings("unused")
    public void onEventMainThread(ShuffleModeChangedEvent event) {
        // Only turning shuffle on reloads the list; turning it off leaves the rows as they are.
        if (event.isShuffle) {
            setTracks(false);
        }
    }

    public String getSectionName() {
        return "Tracks";
    }

    private void setCurrentPosition(boolean scrollToPosition) {
        // The index of the current track in the queue, used both for highlighting and for
        // scrolling.
        int position = PlayQueueFactory.getInstance().getPosition();
        tracksAdapter.setCurrentPosition(position);

        if (scrollToPosition) {
            listView.setSelection(position);
        }

        tracksAdapter.notifyDataSetChanged();
    }

    public void setTracks(boolean scrollToPosition) {
        List<PlayQueueTrack> playQueueTracks = PlayQueueFactory.getInstance().getAll();
        // On a null or empty queue this returns early and leaves the adapter's items untouched
        // behind the placeholder.
        if (playQueueTracks == null || playQueueTracks.isEmpty()) {
            new PlaceholderUtils.Builder(listView, mPlaceholderContainer)
                    .setText(R.string.no_tracks_in_play_queue)
                    .show();
            return;
        }

        // The adapter is cleared and refilled in full each time, with no diffing.
        tracksAdapter.clear();
        tracksAdapter.add(playQueueTracks);
        setCurrentPosition(scrollToPosition);

        tracksAdapter.notifyDataSetChanged();

        PlaceholderUtils.hide(listView, mPlaceholderContainer);
    }

    public void toggleEditMode() {
        tracksAdapter.toggleEditMode();
        tracksAdapter.notifyDataSetChanged();

        // Fast scroll is off in edit mode, and a null listener turns off drop and swipe removal
        // outside it.
        listView.setFastScrollEnabled(!isEditMode());
        listView.setDropListener(isEditMode() ? this : null);
        listView.setRemoveListener(isEditMode() ? this : null);

        // Rebuilds the options menu so onPrepareOptionsMenu swaps the enter and exit items.
        getActivity().supportInvalidateOptionsMenu();
    }

    public boolean isEditMode() {
        // Is false before onCreate has created the adapter.
        return tracksAdapter != null && tracksAdapter.isEditMode();
    }

    @Override
    public void remove(int pos) {
        // Called by the TouchInterceptor after a swipe and by the context menu; both paths count
        // the removal.
        mNrOfDeletedTracks++;

        PlayQueueFactory.getInstance().remove(pos);
        setTracks(false);
        // The list's deleting state is cleared only after the reload has finished.
        listView.setIsDeleting(false);
    }

    @Override
    public void drop(int from, int to) {
        // A drop on the same position is neither counted nor sent to the queue.
        if (from != to) {
            mNrOfMovedTracks++;
            PlayQueueFactory.getInstance().move(from, to);
            setTracks(false);
        }
    }
}
