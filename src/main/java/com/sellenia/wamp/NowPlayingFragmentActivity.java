/*
 * Drives the now-playing screen, built from an overlay fragment and a player fragment declared in
 * the layout, and answers the artwork fragment's overlay toggle and the overlay's repeat-mode
 * callback. Two flags carry state across lifecycle events: lowProfile decides whether a tablet
 * dims the system bars on resume, and overlayIsVisible decides whether onResumeFragments shows or
 * hides the overlay. Both flags are written to the saved state and read back in onCreate. Intent
 * extras, on creation and on new intents, can raise one of three dialogs, and the screen closes
 * itself on resume when nothing is playing.
 */
package com.sellenia.wamp;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.sellenia.wamp.cache.ArtworkCache;
import com.sellenia.wamp.enums.LoginAction;
import com.sellenia.wamp.enums.RepeatMode;
import com.sellenia.wamp.factory.DialogFactory;
import com.sellenia.wamp.factory.MiscFactory;
import com.sellenia.wamp.factory.MusicFactory;
import com.sellenia.wamp.factory.NavigationFactory;
import com.sellenia.wamp.fragment.dialog.MessageDialog;
import com.sellenia.wamp.fragment.dialog.OfflineExpiredDialog;
import com.sellenia.wamp.fragment.nowPlaying.NowPlayingArtworkFragment;
import com.sellenia.wamp.fragment.nowPlaying.NowPlayingOverlayFragment;
import com.sellenia.wamp.fragment.nowPlaying.NowPlayingPlayerFragment;
import com.sellenia.wamp.service.LocalyticsService;

public class NowPlayingFragmentActivity extends BaseFragmentActivity implements NowPlayingArtworkFragment.OnNowPlayingOverlayToggleListener, NowPlayingOverlayFragment.OnRepeatModeChangedListener {

    // whether to enter low profile mode on resume (tablets only)
    private boolean lowProfile = true;

    /**
     * Overlay state, restored from saved state, updated on toggle and applied to the fragment in
     * onResumeFragments.
     */
    private boolean overlayIsVisible = false;

    /**
     * Both fragments are looked up by id from the now_playing layout, so initView must run after
     * setContentView.
     */
    private NowPlayingOverlayFragment overlayFragment;
    private NowPlayingPlayerFragment playerFragment;
    /**
     * Assigned only on tablets; enterLowProfile, which calls it directly, is likewise reached only
     * on tablets.
     */
    private View.OnSystemUiVisibilityChangeListener onSystemUiVisibilityChangeListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.now_playing);

        initView();

        // Extras are checked here and again in onNewIntent, so a dialog request also reaches an
        // activity that is already running.
        checkExtras(getIntent());

        if (savedInstanceState != null) {
            // The containsKey checks keep the field defaults (true and false) when a key was not
            // saved, as happens with overlay_is_visible on phones.
            if (savedInstanceState.containsKey("low_profile")) {
                lowProfile = savedInstanceState.getBoolean("low_profile");
            }
            if (savedInstanceState.containsKey("overlay_is_visible")) {
                overlayIsVisible = savedInstanceState.getBoolean("overlay_is_visible");
            }
        } else {
            LocalyticsService.getInstance().setCurrentScreen("Now Playing");
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        checkExtras(intent);
    }

    private void checkExtras(Intent intent) {
        if (intent != null) {
            // Only the first true flag, in this order, shows a dialog. Confirming the
            // offline-expired dialog opens login with the OFFLINE_EXPIRED action.
            if (intent.getBooleanExtra("show_offline_expired_prompt", false)) {
                DialogFactory.getInstance().showOfflineExpiredDialog(this, getSupportFragmentManager(), new OfflineExpiredDialog.OfflineExpiredListener() {
                    @Override
                    public void onOfflineExpired() {
                        NavigationFactory.getInstance().showLogin(NowPlayingFragmentActivity.this, LoginAction.OFFLINE_EXPIRED);
                    }
                });
            } else if (intent.getBooleanExtra("show_streaming_no_network_dialog", false)) {
                new MessageDialog.Builder(this)
                        .setTitle(R.string.network_error_title)
                        .setMessage(R.string.network_error)
                        .show(getSupportFragmentManager());
            } else if (intent.getBooleanExtra("show_streaming_privileges_lost_dialog", false)) {
                new MessageDialog.Builder(this)
                        .setTitle(R.string.streaming_privileges_lost_title)
                        .setMessage(R.string.streaming_privileges_lost)
                        .show(getSupportFragmentManager());
            }
        }
    }

    private void initView() {
        overlayFragment = (NowPlayingOverlayFragment) getSupportFragmentManager().findFragmentById(R.id.overlay);
        playerFragment = (NowPlayingPlayerFragment) getSupportFragmentManager().findFragmentById(R.id.player);

        if (MiscFactory.getInstance().isTablet()) {
            // Example: the landscape overlay width is the tablet artwork size plus twice the
            // now_playing_margin size.
            if (MiscFactory.getInstance().isLandscape()) {
                // change overlay's width in landscape
                ViewGroup.LayoutParams params = overlayFragment.getView().getLayoutParams();
                params.width = ArtworkCache.getInstance().getNowPlayingArtworkViewSizeTabletLandscape() + ArtworkCache.getInstance().getSize(R.dimen.now_playing_margin) * 2;
                overlayFragment.getView().setLayoutParams(params);
            }
            onSystemUiVisibilityChangeListener = new View.OnSystemUiVisibilityChangeListener() {
                @Override
                public void onSystemUiVisibilityChange(int visibility) {
                    // leaving low profile mode disables it until the activity is stopped
                    if (!(visibility == View.SYSTEM_UI_FLAG_LOW_PROFILE || visibility == View.STATUS_BAR_HIDDEN)) {
                        lowProfile = false;
                    }
                }
            };

            View rootView = getWindow().getDecorView();
            if (rootView != null) {
                rootView.setOnSystemUiVisibilityChangeListener(onSystemUiVisibilityChangeListener);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Phones never enter low profile.
        if (MiscFactory.getInstance().isTablet() && lowProfile) {
            enterLowProfile();
        }

        // With no current track there is nothing to show, so the screen leaves through the normal
        // back path.
        if (MusicFactory.getAudioPlayer().getCurrentTrack() == null) {
            onBackPressed();
        }
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
        // Each resume commits a plain show or hide with no custom animation, unlike toggleOverlay.
        if (overlayIsVisible) {
            getSupportFragmentManager().beginTransaction().show(overlayFragment).commit();
        } else {
            getSupportFragmentManager().beginTransaction().hide(overlayFragment).commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.player_actions, menu);
        // Returns the base result so that menu items added by the base class stay.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected boolean shouldHideGlobalSearch() {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean returnValue;

        // Only the play-queue item is handled here; any other item goes to the base class.
        if (item.getItemId() == R.id.action_play_queue) {
            NavigationFactory.getInstance().showPlayQueue(this);
            returnValue = true;
        } else {
            returnValue = super.onOptionsItemSelected(item);
        }

        return returnValue;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("low_profile", lowProfile);

        if (MiscFactory.getInstance().isTablet()) {
            // Saves the fragment's live visibility rather than the field. Phones save nothing, so
            // a recreated phone activity starts with the overlay hidden.
            outState.putBoolean("overlay_is_visible", overlayFragment.isVisible());
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Because of this reset, the next onResume on a tablet dims the system bars again, even if
        // the user left low profile before the stop.
        lowProfile = true;
    }

    @SuppressWarnings("deprecation") // for SYSTEM_UI_FLAG constants
    private void enterLowProfile() {
        View rootView = getWindow().getDecorView();
        if (rootView != null) {
            rootView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
            // Passing the low-profile value to the listener leaves lowProfile unchanged, since the
            // listener clears it only for other values.
            onSystemUiVisibilityChangeListener.onSystemUiVisibilityChange(View.SYSTEM_UI_FLAG_LOW_PROFILE);
        }
    }

    // NowPlayingArtworkFragment.OnNowPlayingOverlayToggleListener
    @Override
    public void toggleOverlay() {
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();

        // slide in from the left on tablets in landscape, from the top otherwise
        if (MiscFactory.getInstance().isTablet() && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            fragmentTransaction.setCustomAnimations(R.anim.slide_in_left, R.anim.fade_out);
        } else {
            fragmentTransaction.setCustomAnimations(R.anim.slide_in_top, R.anim.fade_out);
        }

        // The toggle reads the fragment's live visibility and records the new state in
        // overlayIsVisible for the next resume.
        if (overlayFragment.isVisible()) {
            overlayIsVisible = false;
            fragmentTransaction.hide(overlayFragment).commit();
        } else {
            overlayIsVisible = true;
            fragmentTransaction.show(overlayFragment).commit();
        }
    }

    // NowPlayingOverlayFragment.OnRepeatModeChangedListener
    @Override
    public void onRepeatModeChanged(RepeatMode repeatMode) {
        // The new mode itself is not used; the player fragment only refreshes its next button.
        playerFragment.updateNextButton();
    }
}
