/*
 * Application subclass that publishes itself as a static singleton in onCreate. It registers the
 * Crashlytics and Twitter kits with Fabric, starts analytics, the artwork, play-queue and download
 * managers, and caches the AudioManager plus the media-button receiver component. Playback code
 * can later register that receiver through it.
 */
package com.sellenia.wamp;

import android.app.Application;
import android.content.ComponentName;
import android.media.AudioManager;

import com.sellenia.wamp.factory.GoogleAnalyticsFactory;
import com.sellenia.wamp.factory.PlayQueueFactory;
import com.sellenia.wamp.offline.ArtworkDownloadManager;
import com.sellenia.wamp.offline.DownloadManager;
import com.sellenia.wamp.player.MusicIntentReceiver;
import com.sellenia.wamp.service.LocalyticsService;
import com.crashlytics.android.Crashlytics;
import com.twitter.sdk.android.core.TwitterAuthConfig;
import com.twitter.sdk.android.core.TwitterCore;

import io.fabric.sdk.android.Fabric;
import io.fabric.sdk.android.Kit;

import java.util.ArrayList;
import java.util.List;

public class App extends Application {
    /**
     * Set in onCreate; getInstance returns null if it is called before the application has been
     * created.
     */
    private static App instance;

    private AudioManager audioManager;
    private ComponentName mediaButtonReceiverComponent;

    public static App getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        instance = this;

        // fabric
        List<Kit> fabricKits = new ArrayList<>();
        fabricKits.add(new Crashlytics());
        // Kits are collected in a list and handed to Fabric.with as an array in a single call.
        TwitterAuthConfig authConfig = new TwitterAuthConfig("YOUR_TWITTER_CONSUMER_KEY", "YOUR_TWITTER_CONSUMER_SECRET");
        fabricKits.add(new TwitterCore(authConfig));

        Fabric.with(this, fabricKits.toArray(new Kit[fabricKits.size()]));

        // init analytics
        GoogleAnalyticsFactory.initialize();
        LocalyticsService.getInstance().initialize();

        // start artwork manager
        ArtworkDownloadManager.initialize();

        PlayQueueFactory.initialize();

        DownloadManager.initialize();

        // Both values are cached here; registerMediaButtonEventReceiver depends on onCreate having
        // set them.
        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        mediaButtonReceiverComponent = new ComponentName(this, MusicIntentReceiver.class);
    }

    public AudioManager getAudioManager() {
        return audioManager;
    }

    public ComponentName getMediaButtonReceiverComponent() {
        return mediaButtonReceiverComponent;
    }

    public void registerMediaButtonEventReceiver() {
        audioManager.registerMediaButtonEventReceiver(mediaButtonReceiverComponent);
    }
}
