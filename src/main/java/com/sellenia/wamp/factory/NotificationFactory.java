/*
 * Builds the ongoing now-playing notification for a track, with a compact layout and an expanded
 * layout. The compact layout has play/pause, next and stop buttons. The expanded layout adds album
 * text and a previous button. Each button sends MusicService a PendingIntent carrying an action
 * string and a "Source" extra, while tapping the body opens LoginFragmentActivity with the widget
 * login action. Artwork for each layout goes to ImageUtils together with the notification id and
 * object, and both layouts share setHifiIndication.
 */
package com.sellenia.wamp.factory;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.view.View;
import android.widget.RemoteViews;

import com.sellenia.wamp.LoginFragmentActivity;
import com.sellenia.wamp.R;
import com.sellenia.wamp.cache.ArtworkCache;
import com.sellenia.wamp.core.UserSession;
import com.sellenia.wamp.enums.LoginAction;
import com.sellenia.wamp.misc.Utils;
import com.sellenia.wamp.model.Track;
import com.sellenia.wamp.player.MusicService;
import com.sellenia.wamp.util.ImageUtils;

public class NotificationFactory {

    /**
     * Returns null when either argument is null; otherwise returns the built notification, which
     * the caller still has to post.
     */
    public static Notification createNowPlayingNotification(Context context, Track track) {
        Notification notification = null;

        if (context != null && track != null) {

            // Edge length in pixels of the compact artwork; the expanded artwork later uses twice
            // this, so 64 would become 128.
            int size = ArtworkCache.getInstance().getSize(R.dimen.size_track_notification);
            Intent notificationIntent = new Intent(context, LoginFragmentActivity.class);
            notificationIntent.putExtra("login_action", LoginAction.WIDGET);
            // With request code 0 and FLAG_UPDATE_CURRENT, an existing matching PendingIntent
            // keeps its identity but gets the new extras.
            PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            // normal state notification
            RemoteViews normalRemoteViews = new RemoteViews(context.getPackageName(), R.layout.player_notification);
            // Clears the artwork view so it shows no bitmap until the image loader fills it.
            normalRemoteViews.setImageViewBitmap(R.id.artwork, null);
            normalRemoteViews.setTextViewText(R.id.title, track.getTitleAndVersion());
            normalRemoteViews.setTextViewText(R.id.artist, track.getArtist());
            setHifiIndication(normalRemoteViews);

            // One Intent is reused for every button. PendingIntent records the intent's contents
            // when it is created, so changing the action afterwards leaves earlier buttons
            // unchanged.
            Intent musicIntent = new Intent(context, MusicService.class);
            musicIntent.putExtra("Source", "Notification Small");

            // Play/Pause
            musicIntent.setAction("com.sellenia.wamp.player.action.TOGGLE_PLAYBACK");
            // The small and big layouts use different request codes. Extras do not make
            // PendingIntents distinct, so with FLAG_UPDATE_CURRENT a shared code would overwrite
            // the "Source" extra of the other layout's buttons.
            PendingIntent pendingIntent = PendingIntent.getService(context, MusicService.PENDING_INTENT_REQUEST_CODE_NOTIFICATION_SMALL, musicIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            normalRemoteViews.setOnClickPendingIntent(R.id.playPauseButton, pendingIntent);

            // Next
            musicIntent.setAction("com.sellenia.wamp.player.action.NEXT");
            pendingIntent = PendingIntent.getService(context, MusicService.PENDING_INTENT_REQUEST_CODE_NOTIFICATION_SMALL, musicIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            normalRemoteViews.setOnClickPendingIntent(R.id.nextButton, pendingIntent);

            // Stop
            musicIntent.setAction("com.sellenia.wamp.player.action.STOP");
            pendingIntent = PendingIntent.getService(context, MusicService.PENDING_INTENT_REQUEST_CODE_NOTIFICATION_SMALL, musicIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            normalRemoteViews.setOnClickPendingIntent(R.id.stopButton, pendingIntent);

            // The notification is built by setting fields on a bare Notification;
            // FLAG_ONGOING_EVENT marks it as ongoing.
            notification = new Notification();
            notification.flags |= Notification.FLAG_ONGOING_EVENT;
            notification.icon = R.drawable.notification_icon;
            notification.when = 0;
            notification.contentIntent = contentIntent;
            notification.contentView = normalRemoteViews;

            // Lockscreen enabled
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // Public visibility lets the full player content show on the lock screen; the
                // guard is needed because this field only exists from API 21.
                notification.visibility = Notification.VISIBILITY_PUBLIC;
            }

            // Must come after contentView is set, because the loader is given this notification
            // and its id along with the target view.
            ImageUtils.loadTrackImage(track, size).resize(size, size).into(normalRemoteViews, R.id.artwork, MusicService.NOTIFICATION_ID, notification);

            // big state notification
            RemoteViews bigRemoteViews = new RemoteViews(context.getPackageName(), R.layout.player_notification_expanded);
            bigRemoteViews.setTextViewText(R.id.title, track.getTitleAndVersion());
            bigRemoteViews.setTextViewText(R.id.artist, track.getArtist());
            bigRemoteViews.setTextViewText(R.id.album, track.getAlbum());
            bigRemoteViews.setImageViewBitmap(R.id.artwork, null);
            setHifiIndication(bigRemoteViews);

            // Overwrites the extra on the shared intent, so only buttons created from here on
            // report "Notification Big"; the compact buttons already keep "Notification Small".
            musicIntent.putExtra("Source", "Notification Big");

            // Stop
            musicIntent.setAction("com.sellenia.wamp.player.action.STOP");
            pendingIntent = PendingIntent.getService(context, MusicService.PENDING_INTENT_REQUEST_CODE_NOTIFICATION_BIG, musicIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            bigRemoteViews.setOnClickPendingIntent(R.id.stopButton, pendingIntent);

            // Previous
            musicIntent.setAction("com.sellenia.wamp.player.action.PREVIOUS");
            pendingIntent = PendingIntent.getService(context, MusicService.PENDING_INTENT_REQUEST_CODE_NOTIFICATION_BIG, musicIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            bigRemoteViews.setOnClickPendingIntent(R.id.previousButton, pendingIntent);

            // Play/Pause
            musicIntent.setAction("com.sellenia.wamp.player.action.TOGGLE_PLAYBACK");
            pendingIntent = PendingIntent.getService(context, MusicService.PENDING_INTENT_REQUEST_CODE_NOTIFICATION_BIG, musicIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            bigRemoteViews.setOnClickPendingIntent(R.id.playPauseButton, pendingIntent);

            // Next
            musicIntent.setAction("com.sellenia.wamp.player.action.NEXT");
            pendingIntent = PendingIntent.getService(context, MusicService.PENDING_INTENT_REQUEST_CODE_NOTIFICATION_BIG, musicIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            bigRemoteViews.setOnClickPendingIntent(R.id.nextButton, pendingIntent);

            // Attached before the expanded artwork load below, which receives the same
            // notification object.
            notification.bigContentView = bigRemoteViews;

            size = size * 2;
            ImageUtils.loadTrackImage(track, size).resize(size, size).into(bigRemoteViews, R.id.artwork, MusicService.NOTIFICATION_ID, notification);
        }

        return notification;
    }

    /**
     * Shows or hides the hifi badge in the given layout based on the current user's subscription,
     * and is applied to both layouts.
     */
    public static void setHifiIndication(RemoteViews remoteViews) {
        if (UserSession.getInstance().getUserSubscription().isHifiAvailable()) {
            remoteViews.setViewVisibility(R.id.hifiImage, View.VISIBLE);

            // The badge is shown whenever hifi is available; this only picks between its
            // highlighted and plain images.
            if (Utils.shouldHighlightHifi()) {
                remoteViews.setImageViewResource(R.id.hifiImage, R.drawable.player_hifi_enabled);
            } else {
                remoteViews.setImageViewResource(R.id.hifiImage, R.drawable.player_hifi_disabled);
            }
        } else {
            // GONE rather than INVISIBLE, so the badge takes no space in the layout.
            remoteViews.setViewVisibility(R.id.hifiImage, View.GONE);
        }
    }
}
