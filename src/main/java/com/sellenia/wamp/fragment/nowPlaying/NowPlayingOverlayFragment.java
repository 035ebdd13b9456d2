/*
 * Shows the current track and the shuffle and repeat modes, and lets the user change both modes.
 * Its state comes from two places: read straight from the audio player and play queue on each
 * resume, and pushed by bus events between onResume and onPause. A click changes the mode on the
 * play queue, redraws the button from the value returned, logs it and, for repeat, tells the host.
 * The views are looked up in onActivityCreated, which runs before onResume, and every setter below
 * needs them.
 */
package com.sellenia.wamp.fragment.nowPlaying;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sellenia.wamp.R;
import com.sellenia.wamp.core.EventBusImpl;
import com.sellenia.wamp.enums.RepeatMode;
import com.sellenia.wamp.event.MusicTrackUpdatedEvent;
import com.sellenia.wamp.event.PlayQueueUpdatedEvent;
import com.sellenia.wamp.event.RepeatModeChangedEvent;
import com.sellenia.wamp.event.ShuffleModeChangedEvent;
import com.sellenia.wamp.factory.MusicFactory;
import com.sellenia.wamp.factory.PlayQueueFactory;
import com.sellenia.wamp.fragment.BaseFragment;
import com.sellenia.wamp.model.Track;
import com.sellenia.wamp.service.LocalyticsService;
import com.sellenia.wamp.widgets.FontTextView;

/**
 * Overlay over the Now Playing artwork: the current track's title, artist and album, and the
 * shuffle and repeat toggles. The host activity shows and hides it, and is told when the user
 * changes the repeat mode (which decides whether there is a next track).
 */
public class NowPlayingOverlayFragment extends BaseFragment {
    public static final String TAG = NowPlayingOverlayFragment.class.getSimpleName();

    /**
     * Set in onAttach from the host activity and used only when the repeat mode changes.
     */
    private OnRepeatModeChangedListener mListener;
    private TextView trackTitle;
    private TextView trackArtist;
    private TextView albumTitle;
    private FontTextView shuffleButton;
    private FontTextView repeatButton;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // An activity without the interface fails at attach time with a message naming both
            // types, not later on the first click.
            mListener = (OnRepeatModeChangedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.getClass().getSimpleName() + " must implement " + OnRepeatModeChangedListener.class.getSimpleName());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.now_playing_overlay, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // These lookups need the view inflated in onCreateView; the setters use these fields, so
        // they must be set before onResume calls them.
        trackTitle = (TextView) getView().findViewById(R.id.trackTitle);
        trackArtist = (TextView) getView().findViewById(R.id.trackArtist);
        albumTitle = (TextView) getView().findViewById(R.id.albumTitle);
        shuffleButton = (FontTextView) getView().findViewById(R.id.shuffleButton);
        repeatButton = (FontTextView) getView().findViewById(R.id.repeatButton);

        shuffleButton.setOnClickListener(this);
        repeatButton.setOnClickListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registering before the direct reads means a change made between the two steps still
        // arrives as an event.
        EventBusImpl.register(this);

        // Events posted while unregistered were not received, so the state is read directly here.
        setCurrentTrack(MusicFactory.getAudioPlayer().getCurrentTrack());
        setShuffleButton(PlayQueueFactory.getInstance().isShuffle());
        setRepeatButton(PlayQueueFactory.getInstance().getRepeat());
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the register in onResume, so no event touches the views while the fragment is
        // paused.
        EventBusImpl.unregister(this);
    }

    @Override
    public void onClick(View v) {
        // Set before the branch, so clicks passed on to the base class are counted in this section
        // too.
        LocalyticsService.getInstance().setCurrentSection("Now Playing");

        if (v.equals(shuffleButton)) {
            // toggleShuffle returns the new state, so the button is drawn from that value without
            // reading the queue again.
            boolean isShuffle = PlayQueueFactory.getInstance().toggleShuffle();
            setShuffleButton(isShuffle);
            LocalyticsService.getInstance().tagEventShuffle(isShuffle);
        } else if (v.equals(repeatButton)) {
            // cycleRepeat moves the queue to its next mode and returns it; button, analytics and
            // host all get that same value.
            RepeatMode repeatMode = PlayQueueFactory.getInstance().cycleRepeat();
            setRepeatButton(repeatMode);
            LocalyticsService.getInstance().tagEventRepeat(repeatMode);
            // The player's next button depends on the repeat mode.
            mListener.onRepeatModeChanged(repeatMode);
        } else {
            super.onClick(v);
        }
    }

    public void onEventMainThread(MusicTrackUpdatedEvent musicTrackUpdatedEvent) {
        setCurrentTrack(musicTrackUpdatedEvent.track);
    }

    /**
     * The queue event carries no track, so the current track is asked from the player; a changed
     * queue can mean a changed current track.
     */
    public void onEventMainThread(PlayQueueUpdatedEvent playQueueUpdatedEvent) {
        setCurrentTrack(MusicFactory.getAudioPlayer().getCurrentTrack());
    }

    /**
     * The event's fields are not used; the mode is read again from the play queue, which holds it.
     */
    public void onEventMainThread(RepeatModeChangedEvent repeatModeChangedEvent) {
        setRepeatButton(PlayQueueFactory.getInstance().getRepeat());
    }

    /**
     * As with repeat, the shuffle state is read from the play queue rather than the event.
     */
    public void onEventMainThread(ShuffleModeChangedEvent shuffleModeChangedEvent) {
        setShuffleButton(PlayQueueFactory.getInstance().isShuffle());
    }

    /**
     * A null track, such as with nothing playing, blanks all three lines instead of leaving the
     * last track's text.
     */
    private void setCurrentTrack(Track track) {
        if (track == null) {
            trackTitle.setText("");
            trackArtist.setText("");
            albumTitle.setText("");
        } else {
            trackTitle.setText(track.getTitleAndVersion());
            trackArtist.setText(track.getArtist());
            albumTitle.setText(track.getAlbum());
        }
    }

    private void setRepeatButton(RepeatMode repeatMode) {
        // NONE and ALL show the same glyph and differ only in colour; SINGLE has its own glyph and
        // the selected colour, like ALL.
        switch (repeatMode) {
            case NONE: {
                repeatButton.setContentDescription(getString(R.string.repeat_off));
                repeatButton.setText('Q');
                repeatButton.setTextColor(getResources().getColor(R.color.player_overlay_icon));
                break;
            }
            case ALL: {
                repeatButton.setContentDescription(getString(R.string.repeat_all));
                repeatButton.setText('Q');
                repeatButton.setTextColor(getResources().getColor(R.color.player_overlay_icon_selected));
                break;
            }
            case SINGLE: {
                repeatButton.setContentDescription(getString(R.string.repeat_single));
                repeatButton.setText(':');
                repeatButton.setTextColor(getResources().getColor(R.color.player_overlay_icon_selected));
                break;
            }
        }
    }

    /**
     * Only the description and colour change; the glyph stays as the layout sets it.
     */
    private void setShuffleButton(boolean isShuffle) {
        if (isShuffle) {
            shuffleButton.setContentDescription(getString(R.string.shuffle_on));
            shuffleButton.setTextColor(getResources().getColor(R.color.player_overlay_icon_selected));
        } else {
            shuffleButton.setContentDescription(getString(R.string.shuffle_off));
            shuffleButton.setTextColor(getResources().getColor(R.color.player_overlay_icon));
        }
    }

    /**
     * Implemented by the activity that hosts the overlay.
     */
    public interface OnRepeatModeChangedListener {
        /**
         * Called from onClick with the mode returned by cycleRepeat, after the button has been
         * redrawn.
         */
        void onRepeatModeChanged(RepeatMode repeatMode);
    }
}
