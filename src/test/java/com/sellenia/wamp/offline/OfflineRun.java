package com.sellenia.wamp.offline;

import android.app.Service;
import android.content.Intent;

import com.sellenia.wamp.AppRun;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/**
 * What AppRun leaves out for the offline jobs: the services the app starts (the download service,
 * the music service) are created and given their start commands as the phone would, one instance
 * per service class, while the test waits.
 */
public class OfflineRun extends ExternalResource {

    private final Map<String, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    private int startId;

    /**
     * A phone has an Android id and room on its storage (1 GB free). A new process finds its
     * storage volumes afresh: StorageFactory keeps them in static fields, which AppRun (resetting
     * only the singletons) leaves pointing at the first test's folders.
     */
    @Override
    protected void before() throws Exception {
        java.lang.reflect.Field dir = com.sellenia.wamp.factory.StorageFactory.class.getDeclaredField("externalStorageDir");
        dir.setAccessible(true);
        dir.set(null, android.os.Environment.getExternalStorageDirectory().getAbsolutePath());
        java.lang.reflect.Field locations = com.sellenia.wamp.factory.StorageFactory.class.getDeclaredField("storageLocations");
        locations.setAccessible(true);
        ((java.util.List<?>) locations.get(null)).clear();
        // Nor has it a track the music service played before (its static fields outlive a test).
        for (java.lang.reflect.Field field : com.sellenia.wamp.player.MusicService.class.getDeclaredFields()) {
            int modifiers = field.getModifiers();
            if (java.lang.reflect.Modifier.isStatic(modifiers) && !java.lang.reflect.Modifier.isFinal(modifiers)) {
                field.setAccessible(true);
                Class<?> type = field.getType();
                field.set(null, !type.isPrimitive() ? null : type == boolean.class ? (Object) false
                        : type == double.class ? (Object) 0.0 : type == long.class ? (Object) 0L : (Object) 0);
            }
        }
        android.provider.Settings.Secure.putString(AppRun.app().getContentResolver(),
                android.provider.Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        org.robolectric.shadows.ShadowStatFs.registerStats("/", 262144, 262144, 262144);
        // The phone's media player decodes the files it is given.
        org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(com.sellenia.wamp.playback.PlaybackRun.DECODER);
    }

    @Override
    protected void after() {
        for (ServiceController<? extends Service> controller : services.values()) {
            controller.destroy();
        }
        services.clear();
    }

    /** Starts the services the app asked for and hands them their commands. */
    @SuppressWarnings("unchecked")
    public void deliverServiceStarts() {
        Intent intent;
        while ((intent = shadowOf(AppRun.app()).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> controller = services.get(name);
            if (controller == null || shadowOf(controller.get()).isStoppedBySelf()) {
                try {
                    controller = Robolectric.buildService((Class<? extends Service>) Class.forName(name)).create();
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
                services.put(name, controller);
            }
            controller.get().onStartCommand(intent, 0, ++startId);
        }
    }

    public <T extends Service> T service(Class<T> type) {
        ServiceController<? extends Service> controller = services.get(type.getName());
        return controller == null ? null : type.cast(controller.get());
    }

    /** AppRun.waitFor, with the services started as the app asks for them. */
    public void waitFor(String what, final Callable<Boolean> condition) {
        AppRun.waitFor(what, new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                deliverServiceStarts();
                return condition.call();
            }
        });
    }
}
