/*
 * Hosts the play queue fragment and keeps a reference to it, so that back first ends the
 * fragment's edit mode and closes the screen only when no editing is in progress.
 */
package com.sellenia.wamp;

import android.os.Bundle;

import com.sellenia.wamp.fragment.playQueue.PlayQueueFragment;
import com.sellenia.wamp.service.LocalyticsService;

public class PlayQueueFragmentActivity extends BaseFragmentActivity {

    private PlayQueueFragment playQueueFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState == null) {
            LocalyticsService.getInstance().setCurrentScreen("Play Queue");
        }

        playQueueFragment = PlayQueueFragment.getInstance(getSupportFragmentManager());
        setContentView(playQueueFragment, PlayQueueFragment.TAG);

        setTitle(R.string.play_queue);
    }

    @Override
    public void onBackPressed() {
        // end editing on back; go back if no editing.
        if (playQueueFragment != null && playQueueFragment.isEditMode()) {
            // This branch runs only in edit mode, so the toggle here always switches editing off
            // rather than closing the screen.
            playQueueFragment.toggleEditMode();
        } else {
            super.onBackPressed();
        }
    }
}
