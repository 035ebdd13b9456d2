/*
 * Provides the shared base for the app's fragments. While a fragment is resumed, a receiver
 * registered on its activity turns player broadcasts into dialogs and consumes them; those
 * broadcasts report offline expiry, missing offline tracks, no playtime left and streaming
 * failures. Scroll position and view top are kept as extras on the hosting activity's intent,
 * under keys prefixed with the fragment id, so they outlive the fragment instance. Fragments with
 * isStateFul set save their state into the navigation stack on pause and read it back into
 * fragmentInstanceState in onActivityCreated. The title, subtitle and action bar helpers forward
 * to the hosting activity.
 */
package com.sellenia.wamp.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import com.sellenia.wamp.App;
import com.sellenia.wamp.BaseFragmentActivity;
import com.sellenia.wamp.R;
import com.sellenia.wamp.core.Config;
import com.sellenia.wamp.enums.LoginAction;
import com.sellenia.wamp.factory.DialogFactory;
import com.sellenia.wamp.factory.MusicFactory;
import com.sellenia.wamp.factory.NavigationFactory;
import com.sellenia.wamp.fragment.dialog.MessageDialog;
import com.sellenia.wamp.fragment.dialog.OfflineExpiredDialog;
import com.sellenia.wamp.model.Track;
import com.sellenia.wamp.util.StringUtils;

public class BaseFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener,
        View.OnTouchListener {
    /**
     * When true, onPause stores this fragment's instance state in the navigation stack, and
     * onActivityCreated loads it back into fragmentInstanceState.
     */
    protected boolean isStateFul;
    /**
     * Looked up by the placeholderContainer id in onActivityCreated, so it is null before that.
     */
    protected LinearLayout mPlaceholderContainer;
    /**
     * State read back from the navigation stack under this fragment's key; stays null for
     * fragments that are not stateful.
     */
    protected Bundle fragmentInstanceState;

    /**
     * Registered in onResume and unregistered in onPause, so it reacts only while the fragment is
     * resumed. Each listed action shows a dialog on the activity's fragment manager and calls
     * abortBroadcast, which keeps an ordered broadcast from reaching lower-priority receivers.
     * Actions outside the switch are ignored.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, Intent intent) {
            String action = intent.getAction();

            // An intent without an action is ignored.
            if (action != null) {
                Bundle bundle;

                switch (action) {
                    case "com.sellenia.wamp.player.action.OFFLINE_EXPIRED":
                        DialogFactory.getInstance().showOfflineExpiredDialog(
                                context,
                                getActivity().getSupportFragmentManager(),
                                new OfflineExpiredDialog.OfflineExpiredListener() {
                                    @Override
                                    public void onOfflineExpired() {
                                        // Runs when the dialog reports the expiry as acknowledged,
                                        // and opens login with the OFFLINE_EXPIRED reason.
                                        NavigationFactory.getInstance().showLogin(getActivity(), LoginAction.OFFLINE_EXPIRED);
                                    }
                                });

                        abortBroadcast();
                        break;

                    case "com.sellenia.wamp.player.action.OFFLINE_TRACK_NOT_AVAILABLE":
                        bundle = intent.getExtras();
                        // The track named in the dialog is rebuilt from the intent's extras.
                        Track track = Track.fromBundle(bundle);

                        DialogFactory.getInstance().showOfflineTrackNotAvailableDialog(
                                context,
                                getActivity().getSupportFragmentManager(),
                                track);

                        abortBroadcast();
                        break;

                    case "com.sellenia.wamp.player.action.NO_PLAYTIME_LEFT":
                        // The message is formatted with the app name and the base URL, and
                        // setLinksClickable lets links in it respond to taps.
                        new MessageDialog.Builder(context)
                                .setTitle(R.string.could_not_play_track_title)
                                .setMessage(StringUtils.format(
                                        R.string.no_playtime_left_format,
                                        StringUtils.getString(R.string.app_name),
                                        Config.getBaseUrl()))
                                .setLinksClickable(true)
                                .show(getActivity().getSupportFragmentManager());

                        abortBroadcast();
                        break;

                    case "com.sellenia.wamp.player.action.STREAMING_TRACK_NOT_READY":
                        new MessageDialog.Builder(context)
                                .setTitle(R.string.could_not_play_track_title)
                                .setMessage(R.string.track_cannot_be_played)
                                .show(getActivity().getSupportFragmentManager());

                        abortBroadcast();
                        break;
                    case "com.sellenia.wamp.player.action.STREAMING_NO_NETWORK":
                        new MessageDialog.Builder(context)
                                .setTitle(R.string.network_error_title)
                                .setMessage(R.string.network_error)
                                .show(getActivity().getSupportFragmentManager());

                        abortBroadcast();
                        // Besides showing the dialog, a network failure also stops playback
                        // through the shared audio player.
                        MusicFactory.getAudioPlayer().stop();
                        break;
                    case "com.sellenia.wamp.player.action.STREAMING_PRIVILEGES_LOST":
                        new MessageDialog.Builder(context)
                                .setTitle(R.string.streaming_privileges_lost_title)
                                .setMessage(R.string.streaming_privileges_lost)
                                .show(getActivity().getSupportFragmentManager());

                        abortBroadcast();
                        // Lost privileges also stop playback; the remaining actions only show
                        // their dialog and leave the player alone.
                        MusicFactory.getAudioPlayer().stop();
                        break;
                    case "com.sellenia.wamp.player.action.STREAMING_NOT_ALLOWED":
                        // The message string takes the app name as its only format argument.
                        new MessageDialog.Builder(context)
                                .setTitle(R.string.streaming_not_allowed_title)
                                .setMessage(String.format(getString(R.string.streaming_not_allowed), getString(R.string.app_name)))
                                .show(getActivity().getSupportFragmentManager());

                        abortBroadcast();
                        break;
                }
            }
        }
    };

    /**
     * Empty default; subclasses that register this fragment as a click listener override it.
     */
    @Override
    public void onClick(View view) {

    }

    /**
     * Empty default, overridden by subclasses that use this fragment as an item click listener, as
     * BaseListFragment's grid does.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

    }

    /**
     * Does nothing when the fragment is detached or when the host is not a BaseFragmentActivity.
     */
    public void setTitle(String title) {
        if (getActivity() != null && getActivity() instanceof BaseFragmentActivity) {
            ((BaseFragmentActivity) getActivity()).setTitle(title);
        }
    }

    public void setSubtitle(String subtitle) {
        if (getActivity() != null && getActivity() instanceof BaseFragmentActivity) {
            ((BaseFragmentActivity) getActivity()).setSubtitle(subtitle);
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returning false leaves the touch unconsumed, so the view's own handling still runs.
        return false;
    }

    public ActionBar getActionBar() {
        // The host must be an ActionBarActivity; with any other host, the cast throws
        // ClassCastException.
        return ((ActionBarActivity) getActivity()).getSupportActionBar();
    }

    /**
     * Retrieve a String identifier for this fragment, used as a prefix for its saved state keys.
     *
     * @return the fragment identifier
     */
    public String getUniqueFragmentId() {
        return this.getClass().getSimpleName();
    }

    /**
     * Retrieve an int identifier derived from {@link #getUniqueFragmentId()}.
     *
     * @return the fragment identifier hash, or 0 if there is none
     */
    public int getUniqueGroupId() {
        String id = getUniqueFragmentId();
        // For example, ChangePasswordFragment gets "ChangePasswordFragment".hashCode(); the 0
        // branch only applies to overrides that return null.
        return id != null ? id.hashCode() : 0;
    }

    public int getFirstVisiblePosition() {
        // Reads the value written by putFirstVisiblePosition; for ChangePasswordFragment the key
        // is ChangePasswordFragment_first_visible_position. Returns 0 when the fragment is
        // detached or nothing was stored.
        return getActivity() != null ? getActivity().getIntent().getIntExtra(String.format("%s_first_visible_position", getUniqueFragmentId()), 0) : 0;
    }
    public int getViewTop() {
        // Counterpart of putViewTop; returns 0 when the fragment is detached or the value is
        // unset.
        return getActivity() != null ? getActivity().getIntent().getIntExtra(String.format("%s_view_top", getUniqueFragmentId()), 0) : 0;
    }

    public void putFirstVisiblePosition(int position) {
        // Stored on the activity's intent rather than the fragment, so a new instance of the same
        // class in that activity reads it back. An attached activity is required.
        getActivity().getIntent().putExtra(String.format("%s_first_visible_position", getUniqueFragmentId()), position);
    }

    public void putViewTop(View view) {
        // A null view is recorded as 0.
        getActivity().getIntent().putExtra(String.format("%s_view_top", getUniqueFragmentId()), view != null ? view.getTop() : 0);
    }

    private void initBroadcastReceiver() {
        // raised priority so this receiver handles the player events first and aborts the broadcast
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.sellenia.wamp.player.action.OFFLINE_EXPIRED");
        filter.addAction("com.sellenia.wamp.player.action.OFFLINE_TRACK_NOT_AVAILABLE");
        filter.addAction("com.sellenia.wamp.player.action.NO_PLAYTIME_LEFT");
        filter.addAction("com.sellenia.wamp.player.action.STREAMING_NO_NETWORK");
        filter.addAction("com.sellenia.wamp.player.action.STREAMING_NOT_ALLOWED");
        filter.addAction("com.sellenia.wamp.player.action.STREAMING_PRIVILEGES_LOST");
        filter.addAction("com.sellenia.wamp.player.action.STREAMING_TRACK_NOT_READY");
        filter.setPriority(1);

        getActivity().registerReceiver(receiver, filter);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registering here and unregistering in onPause pairs every registration with exactly one
        // removal on the same activity.
        initBroadcastReceiver();
        // Media button handling is registered again each time a fragment resumes.
        App.getInstance().registerMediaButtonEventReceiver();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Removes the receiver added in onResume.
        getActivity().unregisterReceiver(receiver);

        // State is pushed only for stateful fragments whose activity is pushing to the navigation
        // stack. A configuration change such as a rotation is excluded, because the system's
        // saved-state bundle covers it.
        if (isStateFul && ((BaseFragmentActivity) getActivity()).isPushToNavigationStack() && !getActivity().isChangingConfigurations()) {
            Bundle instanceState = new Bundle();
            // Calls the fragment's own onSaveInstanceState, so subclasses fill the bundle exactly
            // as they would for a system save.
            onSaveInstanceState(instanceState);

            // The key is the fragment id plus _fragment_instance_state, the same key
            // onActivityCreated reads.
            NavigationFactory.getInstance().addNavigationStackBundle(String.format("%s_fragment_instance_state", getUniqueFragmentId()), instanceState);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Hardware volume keys adjust the music stream while this activity is in front.
        getActivity().setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // init placeholder ui
        mPlaceholderContainer = (LinearLayout) getView().findViewById(R.id.placeholderContainer);

        // Loaded in the base method, so subclasses that call super first can use
        // fragmentInstanceState in their own onActivityCreated.
        if (isStateFul)
            fragmentInstanceState = NavigationFactory.getInstance().getNavigationStackBundle(String.format("%s_fragment_instance_state", getUniqueFragmentId()));
    }

}
