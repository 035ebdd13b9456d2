/*
 * Shows the offline download queue: a header row for the track being downloaded, with artwork,
 * text, a progress bar and a start/pause button, above a list of the tracks still waiting. Data is
 * pulled from the DownloadManager singleton whenever the fragment resumes and again on each
 * download event from EventBusImpl, so the screen follows the manager without polling. Event-bus
 * registration and the broadcast receiver live only between onResume and onPause, and initView
 * must run before either, since the update methods write into the views it creates. A start is
 * blocked by a prompt when offlining is not allowed.
 */
package com.sellenia.wamp.fragment.downloadQueue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sellenia.wamp.R;
import com.sellenia.wamp.adapter.track.TrackArrayAdapter;
import com.sellenia.wamp.cache.ArtworkCache;
import com.sellenia.wamp.core.EventBusImpl;
import com.sellenia.wamp.enums.DownloadServiceState;
import com.sellenia.wamp.event.DownloadProgressUpdatedEvent;
import com.sellenia.wamp.event.DownloadStateUpdatedEvent;
import com.sellenia.wamp.event.DownloadTrackUpdatedEvent;
import com.sellenia.wamp.event.DownloadTracksListUpdatedEvent;
import com.sellenia.wamp.factory.DialogFactory;
import com.sellenia.wamp.factory.FontFactory;
import com.sellenia.wamp.fragment.BaseFragment;
import com.sellenia.wamp.fragment.dialog.MobileOffliningNotAllowedDialog;
import com.sellenia.wamp.misc.Utils;
import com.sellenia.wamp.model.OfflineTrack;
import com.sellenia.wamp.offline.DownloadManager;
import com.sellenia.wamp.util.ImageUtils;
import com.sellenia.wamp.util.PlaceholderUtils;
import com.sellenia.wamp.widgets.FontTextView;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

public class DownloadQueueFragment extends BaseFragment {

    private FrameLayout currentTrackView;
    private TextView trackTitle;
    private TextView trackArtistAndAlbum;
    private TextView trackDuration;
    private ImageView artwork;
    private ProgressBar progressBar;
    private FontTextView startPauseButton;
    private ListView tracksListView;
    private TrackArrayAdapter<OfflineTrack> tracksAdapter;

    /**
     * Last track read from DownloadManager by updateCurrentTrack; updateProgressBar reads it, so
     * progress events redraw whatever track the header shows, or nothing when it is null.
     */
    private OfflineTrack currentTrack;

    /**
     * Registered in onResume with priority 1 and removed in onPause, so this screen takes the
     * not-allowed broadcast only while it is in the foreground.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            switch (action) {
                case "com.sellenia.wamp.offline.action.OFFLINING_NOT_ALLOWED":
                    showMobileOffliningNotAllowedDialog();
                    // For an ordered broadcast, aborting keeps receivers registered with a lower
                    // priority from also handling it, so the prompt is shown once, here.
                    abortBroadcast();
                    break;
            }
        }
    };

    /**
     * Computed once when the fragment object is built and passed to every artwork load of the
     * header row.
     */
    private final int artworkSize = ArtworkCache.getInstance().getSize(R.dimen.size_track_list);

    public static DownloadQueueFragment newInstance() {
        return new DownloadQueueFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only the empty screen is inflated here; the header row is built in initView once the
        // activity exists.
        return inflater.inflate(R.layout.download_queue_queue, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Views must exist before onResume starts pushing track and progress data into them.
        initView();

        // The launching intent can ask for the not-allowed prompt straight away through the
        // show_3g_prompt extra.
        if (getActivity().getIntent().getBooleanExtra("show_3g_prompt", false)) {
            showMobileOffliningNotAllowedDialog();
        }
    }

    /**
     * Handles the header's start/pause button and passes every other click to BaseFragment.
     */
    @Override
    public void onClick(View v) {
        if (v.equals(startPauseButton)) {
            // INIT, PAUSED and STOPPED start the download if allowed, DOWNLOADING pauses it, and
            // any other state does nothing; the button's label changes only when the resulting
            // DownloadStateUpdatedEvent arrives.
            switch (DownloadManager.getInstance().getState()) {
                case INIT:
                case PAUSED:
                case STOPPED:
                    if (Utils.isOffliningAllowed()) {
                        DownloadManager.getInstance().start();
                    } else {
                        showMobileOffliningNotAllowedDialog();
                    }
                    break;
                case DOWNLOADING:
                    DownloadManager.getInstance().pause();
                    break;
            }
        } else {
            super.onClick(v);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Undone in the reverse order of onResume, so no events or broadcasts reach the fragment
        // while it is paused.
        EventBusImpl.unregister(this);
        getActivity().unregisterReceiver(receiver);
    }

    @Override
    public void onResume() {
        super.onResume();

        EventBusImpl.register(this);
        // The screen is refreshed on resume because events sent while paused were not received.
        updateCurrentTrack();
        updateQueuedTracks();
        initBroadcastReceiver();
    }

    /**
     * Each handler runs on the main thread, so it may touch views directly.
     */
    public void onEventMainThread(DownloadProgressUpdatedEvent event) {
        updateProgressBar();
    }

    public void onEventMainThread(DownloadStateUpdatedEvent event) {
        updateState(event.state);
    }

    public void onEventMainThread(DownloadTrackUpdatedEvent event) {
        updateCurrentTrack();
    }

    public void onEventMainThread(DownloadTracksListUpdatedEvent event) {
        updateQueuedTracks();
    }

    private void initBroadcastReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.sellenia.wamp.offline.action.OFFLINING_NOT_ALLOWED");
        filter.setPriority(1);
        getActivity().registerReceiver(receiver, filter);
    }

    private void initView() {
        currentTrackView = (FrameLayout) getView().findViewById(R.id.currentTrackView);
        tracksListView = (ListView) getView().findViewById(R.id.tracksListView);

        tracksAdapter = new TrackArrayAdapter<>(getActivity(), false);
        tracksListView.setAdapter(tracksAdapter);
        initCurrentTrackView();
    }

    private void initCurrentTrackView() {
        // Inflated without a parent and then added to currentTrackView, so this single row acts as
        // a fixed header outside the list.
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.download_queue_track_list_item, null, false);
        artwork = (ImageView) view.findViewById(R.id.artwork);
        trackTitle = (TextView) view.findViewById(R.id.trackTitle);
        trackArtistAndAlbum = (TextView) view.findViewById(R.id.trackArtistAndAlbum);
        trackDuration = (TextView) view.findViewById(R.id.trackDuration);
        startPauseButton = (FontTextView) view.findViewById(R.id.startPauseButton);
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);

        currentTrackView.addView(view);
        trackArtistAndAlbum.setTypeface(FontFactory.getInstance().getRobotoMedium());
        // Clicks come back through onClick, which tells the button apart by reference.
        startPauseButton.setOnClickListener(DownloadQueueFragment.this);
    }

    /**
     * The download is started only when the listener reports that the user allowed offlining;
     * otherwise nothing changes.
     */
    private void showMobileOffliningNotAllowedDialog() {
        DialogFactory.getInstance().showMobileOffliningNotAllowedDialog(getActivity().getSupportFragmentManager(), new MobileOffliningNotAllowedDialog.MobileOffliningAllowedListener() {
            @Override
            public void onMobileOffliningAllowed(boolean offliningAllowed) {
                if (offliningAllowed) {
                    DownloadManager.getInstance().start();
                }
            }
        });
    }

    /**
     * With a current track, fills the header, shows it and hides the placeholder; without one,
     * hides the header and shows the help text over the list.
     */
    private void updateCurrentTrack() {
        currentTrack = DownloadManager.getInstance().getCurrentTrack();

        if (currentTrack != null) {
            ImageUtils.loadTrackImage(currentTrack, artworkSize)
                    .fit()
                    .placeholder(R.drawable.album_placeholder_small)
                    .into(artwork);

            trackTitle.setText(currentTrack.getTitleAndVersion());
            trackArtistAndAlbum.setText(currentTrack.getArtistAndAlbum());
            trackDuration.setText(Utils.formatDuration(currentTrack.getDuration()));
            updateProgressBar();
            updateStartPauseButton(DownloadManager.getInstance().getState());
            currentTrackView.setVisibility(View.VISIBLE);

            PlaceholderUtils.hide(tracksListView, mPlaceholderContainer);
        } else {
            currentTrackView.setVisibility(View.GONE);
            new PlaceholderUtils.Builder(tracksListView, mPlaceholderContainer)
                    .setText(R.string.download_queue_help)
                    .show();
        }
    }

    private void updateQueuedTracks() {
        // Copies the manager's queue, so the sublist below is a view of this local list.
        List<OfflineTrack> tracks = new ArrayList<>(DownloadManager.getInstance().getAllQueuedTracks());

        tracksAdapter.clear();
        // The first queued track is shown separately as the current track
        if (tracks.size() > 1) tracksAdapter.add(tracks.subList(1, tracks.size()));
        tracksAdapter.notifyDataSetChanged();

        // The count includes the track shown in the header: with 4 queued tracks the list shows 3
        // and the subtitle is formatted with 4.
        if (tracks.size() > 0) {
            setSubtitle(MessageFormat.format(getString(R.string.download_queue_tracks_count_message_format), tracks.size()));
        } else {
            setSubtitle(null);
        }
    }

    private void updateProgressBar() {
        // Progress events can arrive when no track is set, and the progress bar does not exist
        // before initCurrentTrackView runs.
        if (currentTrack != null && progressBar != null) {
            // Max is the file size and progress the bytes received, so 1,250,000 of 5,000,000
            // bytes fills a quarter of the bar.
            progressBar.setMax(currentTrack.getFileSize());
            progressBar.setProgress(currentTrack.getDownloadedBytes());
        }
    }

    private void updateStartPauseButton(DownloadServiceState state) {
        if (state == DownloadServiceState.DOWNLOADING) {
            // The button uses one character while downloading and another in every other state.
            startPauseButton.setText('b');
        } else {
            startPauseButton.setText('a');
        }
    }

    private void updateState(DownloadServiceState state) {
        updateStartPauseButton(state);

        // A stop also re-reads the current track, so the header and placeholder match what the
        // manager now reports.
        if (state == DownloadServiceState.STOPPED) {
            updateCurrentTrack();
        }
    }
}
