/*
 * Drives a 4x1 home-screen widget with previous, play/pause and next buttons, artwork, title,
 * artist and a hi-fi badge. Player broadcasts reaching onReceive are mapped to private actions and
 * forwarded to the nested UpdateService, but only while at least one widget is placed. The service
 * reads player state and current track into static fields shared across the class and redraws just
 * the parts each action concerns. onUpdate installs click wiring on every widget and asks for a
 * full refresh when a track is loaded.
 */
package com.sellenia.wamp.appwidget;

import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.IBinder;
import android.view.View;
import android.widget.RemoteViews;

import com.sellenia.wamp.LoginFragmentActivity;
import com.sellenia.wamp.R;
import com.sellenia.wamp.cache.ArtworkCache;
import com.sellenia.wamp.core.UserSession;
import com.sellenia.wamp.enums.LoginAction;
import com.sellenia.wamp.enums.MusicServiceState;
import com.sellenia.wamp.factory.MusicFactory;
import com.sellenia.wamp.factory.PlayQueueFactory;
import com.sellenia.wamp.misc.Utils;
import com.sellenia.wamp.model.Track;
import com.sellenia.wamp.player.MusicService;
import com.sellenia.wamp.util.ImageUtils;

public class AppWidgetProvider4x1 extends AppWidgetProvider {

    /**
     * Private actions passed from onReceive and onUpdate to UpdateService; onStartCommand branches
     * on them to choose what to redraw.
     */
    private static final String ACTION_UPDATE_ALL = "com.sellenia.wamp.appwidget.4x1.action.UPDATE_ALL";
    private static final String ACTION_STATE_UPDATED = "com.sellenia.wamp.appwidget.4x1.action.STATE_UPDATED";
    private static final String ACTION_TRACK_UPDATED = "com.sellenia.wamp.appwidget.4x1.action.TRACK_UPDATED";
    private static final String ACTION_STREAM_UPDATED = "com.sellenia.wamp.appwidget.4x1.action.STREAM_UPDATED";
    private static final String ACTION_REPEAT_MODE_CHANGED = "com.sellenia.wamp.appwidget.4x1.action.REPEAT_MODE_CHANGED";

    /**
     * Static snapshots shared by provider and service, refreshed only on the matching actions, so
     * setButtons and setTrack may draw values captured by an earlier command. Both start null.
     */
    private static MusicServiceState state;
    private static Track track;
    /**
     * Zero means not yet looked up.
     */
    private static int artworkSize;


    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);

        updateArtworkSize();
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // A full refresh of buttons and track is requested only when the player has a current
        // track; every widget still receives the click wiring below.
        if (MusicFactory.getAudioPlayer().getCurrentTrack() != null) {
            Intent intent = new Intent(context, UpdateService.class);
            intent.setAction(ACTION_UPDATE_ALL);
            context.startService(intent);
        }

        RemoteViews rv = rebuildRemoteViews(context);
        for (int appWidgetId : appWidgetIds) {
            appWidgetManager.updateAppWidget(appWidgetId, rv);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);

        String action = intent.getAction();
        ComponentName componentName = new ComponentName(context, AppWidgetProvider4x1.class);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        // With no manager or no placed widgets the count stays zero and the broadcast is ignored.
        int widgetCount = 0;
        if (appWidgetManager != null) {
            widgetCount = appWidgetManager.getAppWidgetIds(componentName).length;
        }

        if (widgetCount != 0 && action != null && !action.equals("")) {
            Intent privateIntent = new Intent(context, UpdateService.class);
            // Each of the four player actions maps to its private counterpart. Any other action
            // leaves privateIntent without an action, so the check below skips starting the
            // service.
            switch (action) {
                case "com.sellenia.wamp.player.action.STATE_UPDATED":
                    privateIntent.setAction(ACTION_STATE_UPDATED);
                    break;
                case "com.sellenia.wamp.player.action.TRACK_UPDATED":
                    privateIntent.setAction(ACTION_TRACK_UPDATED);
                    break;
                case "com.sellenia.wamp.player.action.STREAM_UPDATED":
                    privateIntent.setAction(ACTION_STREAM_UPDATED);
                    break;
                case "com.sellenia.wamp.player.action.REPEAT_MODE_CHANGED":
                    privateIntent.setAction(ACTION_REPEAT_MODE_CHANGED);
                    break;
            }
            if (privateIntent.getAction() != null) {
                context.startService(privateIntent);
            }
        }
    }

    /**
     * Builds a layout carrying only click handlers. The artwork opens the login activity with the
     * widget login action, and the three transport buttons send their actions to MusicService
     * tagged with source Widget. One intent object is re-actioned for each button.
     */
    public static RemoteViews rebuildRemoteViews(Context context) {
        RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.appwidget_4x1);

        Intent intent = new Intent(context, LoginFragmentActivity.class);
        intent.putExtra("login_action", LoginAction.WIDGET);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        rv.setOnClickPendingIntent(R.id.artwork, pendingIntent);

        intent = new Intent(context, MusicService.class);
        intent.putExtra("Source", "Widget");
        intent.setAction("com.sellenia.wamp.player.action.PREVIOUS");
        // The three service intents share a request code but differ in action, so they stay
        // separate PendingIntents. FLAG_UPDATE_CURRENT refreshes their extras in place.
        pendingIntent = PendingIntent.getService(context, MusicService.PENDING_INTENT_REQUEST_CODE_WIDGET, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        rv.setOnClickPendingIntent(R.id.previousButton, pendingIntent);

        intent.setAction("com.sellenia.wamp.player.action.TOGGLE_PLAYBACK");
        pendingIntent = PendingIntent.getService(context, MusicService.PENDING_INTENT_REQUEST_CODE_WIDGET, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        rv.setOnClickPendingIntent(R.id.playPauseButton, pendingIntent);

        intent.setAction("com.sellenia.wamp.player.action.NEXT");
        pendingIntent = PendingIntent.getService(context, MusicService.PENDING_INTENT_REQUEST_CODE_WIDGET, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        rv.setOnClickPendingIntent(R.id.nextButton, pendingIntent);

        return rv;
    }

    /**
     * Kept for the life of the process; setTrack also calls this, so the size exists even when
     * onEnabled did not run in the current process.
     */
    private static void updateArtworkSize() {
        if (artworkSize == 0) {
            artworkSize = ArtworkCache.getInstance().getSize(R.dimen.size_album_app_widget_4x1);
        }
    }

    public static class UpdateService extends Service {
        @Override
        public void onConfigurationChanged(Configuration newConfig) {
            RemoteViews rv = rebuildRemoteViews(this);
            pushUpdate(rv);
        }

        @Override
        public IBinder onBind(Intent intent) {
            return null;
        }

        /**
         * Each action fills only its part of a blank layout, applied through
         * partiallyUpdateAppWidget so unset parts keep what widgets already show. UPDATE_ALL
         * re-reads both state and track before drawing. START_NOT_STICKY keeps the service from
         * being recreated after a kill with no pending commands.
         */
        @Override
        public int onStartCommand(Intent intent, int flags, int startId) {
            if (intent != null && intent.getAction() != null) {
                String action = intent.getAction();

                AppWidgetManager manager = AppWidgetManager.getInstance(this);
                ComponentName componentName = new ComponentName(this, AppWidgetProvider4x1.class);
                int[] ids = manager.getAppWidgetIds(componentName);

                RemoteViews rv = new RemoteViews(getPackageName(), R.layout.appwidget_4x1);

                if (action.equals(ACTION_STATE_UPDATED)) {
                    state = MusicFactory.getAudioPlayer().getState();
                    setButtons(rv);
                } else if (action.equals(ACTION_TRACK_UPDATED)) {
                    track = MusicFactory.getAudioPlayer().getCurrentTrack();
                    setTrack(rv, ids);
                } else if (action.equals(ACTION_STREAM_UPDATED)) {
                    setHifiIndication(rv);
                } else if (action.equals(ACTION_REPEAT_MODE_CHANGED)) {
                    setNextButton(rv);
                } else if (action.equals(ACTION_UPDATE_ALL)) {
                    state = MusicFactory.getAudioPlayer().getState();
                    track = MusicFactory.getAudioPlayer().getCurrentTrack();

                    setButtons(rv);
                    setTrack(rv, ids);
                }
                manager.partiallyUpdateAppWidget(ids, rv);
            }

            return START_NOT_STICKY;
        }

        private void pushUpdate(RemoteViews rv) {
            AppWidgetManager manager = AppWidgetManager.getInstance(this);
            ComponentName componentName = new ComponentName(this, AppWidgetProvider4x1.class);
            int[] ids = manager.getAppWidgetIds(componentName);

            setButtons(rv);
            setTrack(rv, ids);

            manager.updateAppWidget(ids, rv);
        }

        private void setButtons(RemoteViews rv) {
            // Any state other than PLAYING, including null before the first read, shows the play
            // icon.
            if (state == MusicServiceState.PLAYING) {
                rv.setImageViewResource(R.id.playPauseButton, R.drawable.button_player_pause);
            } else {
                rv.setImageViewResource(R.id.playPauseButton, R.drawable.button_player_play);
            }

            setNextButton(rv);
        }

        private void setNextButton(RemoteViews rv) {
            // Disabled when the play queue reports no next item; a repeat-mode change redraws only
            // this button.
            rv.setBoolean(R.id.nextButton, "setEnabled", PlayQueueFactory.getInstance().hasNext());
        }

        private void setTrack(RemoteViews rv, int[] ids) {
            // With no current track nothing is set, so a partial update leaves the previous
            // artwork and text in place.
            if (track != null) {
                updateArtworkSize();

                ImageUtils.loadTrackImage(track, artworkSize)
                        .resize(artworkSize, artworkSize)
                        .into(rv, R.id.artwork, ids);

                rv.setTextViewText(R.id.trackTitle, track.getTitle());
                rv.setTextViewText(R.id.trackArtist, track.getArtist());

                setHifiIndication(rv);
            }
        }

        private void setHifiIndication(RemoteViews rv) {
            // The badge shows only when the subscription has hi-fi available, and its image
            // depends on whether hi-fi should be highlighted. A null subscription hides it.
            if (UserSession.getInstance().getUserSubscription() != null && UserSession.getInstance().getUserSubscription().isHifiAvailable()) {
                rv.setViewVisibility(R.id.hifiImage, View.VISIBLE);

                if (Utils.shouldHighlightHifi()) {
                    rv.setImageViewResource(R.id.hifiImage, R.drawable.player_hifi_enabled);
                } else {
                    rv.setImageViewResource(R.id.hifiImage, R.drawable.player_hifi_disabled);
                }
            } else {
                rv.setViewVisibility(R.id.hifiImage, View.GONE);
            }
        }
    }
}
