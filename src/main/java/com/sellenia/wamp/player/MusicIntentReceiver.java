/*
 * Turns system broadcasts into MusicService actions. A noisy-audio broadcast becomes pause, and
 * media key-down events map to toggle, next, previous or stop in onReceive. Headset hook presses
 * only bump a static counter and reschedule one delayed message; the static Handler reads the
 * count once no press has come for 500 ms, starts the service and resets the count. Skip actions
 * also record an analytics attribute before the service starts.
 */
package com.sellenia.wamp.player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;

import com.sellenia.wamp.App;
import com.sellenia.wamp.service.LocalyticsService;

/**
 * Pauses playback when audio becomes noisy and forwards media button presses to {@link MusicService}.
 * Headset hook clicks are counted: one click toggles playback, two skip to next, three or more go to previous.
 */
public class MusicIntentReceiver extends BroadcastReceiver {

    /**
     * Milliseconds of quiet after the last hook press; presses 300 ms apart keep postponing the
     * dispatch, so two such presses give NEXT.
     */
    private static final int CLICK_THRESHOLD = 500;
    /**
     * Built without a Looper, it binds to the looper of the thread that first loads this class.
     */
    private static final Handler HANDLER = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Intent intent = new Intent(App.getInstance(), MusicService.class);

            if (clickCount == 1) {
                intent.setAction("com.sellenia.wamp.player.action.TOGGLE_PLAYBACK");
            } else if (clickCount == 2) {
                LocalyticsService.getInstance().addEventAttribute("Skip", "Source", "Remote Control");
                intent.setAction("com.sellenia.wamp.player.action.NEXT");
            } else if (clickCount >= 3) {
                LocalyticsService.getInstance().addEventAttribute("Skip", "Source", "Remote Control");
                intent.setAction("com.sellenia.wamp.player.action.PREVIOUS");
            }

            // A count of 0 matches no branch, leaving no action, so no service starts.
            if (intent.getAction() != null) {
                App.getInstance().startService(intent);
            }

            // Reset after every dispatch so the next series of presses counts from zero.
            clickCount = 0;
        }
    };

    /**
     * Static so presses accumulate across receiver instances, since a receiver declared in the
     * manifest gets a new instance for each broadcast.
     */
    private static int clickCount = 0;
    /**
     * Reused on each hook press; removing pending messages of the same what before resending keeps
     * at most one pending.
     */
    private final Message message = new Message();

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent newIntent = new Intent(App.getInstance(), MusicService.class);

        if (intent.getAction().equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
            newIntent.setAction("com.sellenia.wamp.player.action.PAUSE");
        } else if (intent.getAction().equals(Intent.ACTION_MEDIA_BUTTON)) {
            KeyEvent event = (KeyEvent) intent.getExtras().get(Intent.EXTRA_KEY_EVENT);

            // skip all but 'press' event
            if (event.getAction() != KeyEvent.ACTION_DOWN) {
                return;
            }

            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_HEADSETHOOK:
                    clickCount++;
                    message.what = KeyEvent.KEYCODE_HEADSETHOOK;
                    // Cancels the pending dispatch so the 500 ms wait restarts from this press.
                    HANDLER.removeMessages(message.what);
                    HANDLER.sendMessageDelayed(message, CLICK_THRESHOLD);
                    break;
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                case KeyEvent.KEYCODE_MEDIA_PLAY:
                case KeyEvent.KEYCODE_MEDIA_PAUSE:
                    newIntent.setAction("com.sellenia.wamp.player.action.TOGGLE_PLAYBACK");
                    break;
                case KeyEvent.KEYCODE_MEDIA_NEXT:
                    LocalyticsService.getInstance().addEventAttribute("Skip", "Source", "Remote Control");
                    newIntent.setAction("com.sellenia.wamp.player.action.NEXT");
                    break;
                case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                    LocalyticsService.getInstance().addEventAttribute("Skip", "Source", "Remote Control");
                    newIntent.setAction("com.sellenia.wamp.player.action.PREVIOUS");
                    break;
                case KeyEvent.KEYCODE_MEDIA_STOP:
                    newIntent.setAction("com.sellenia.wamp.player.action.STOP");
                    break;
            }
        }

        // Hook presses and unlisted key codes leave newIntent without an action, so nothing starts
        // here.
        if (newIntent.getAction() != null) {
            App.getInstance().startService(newIntent);
        }
    }
}
