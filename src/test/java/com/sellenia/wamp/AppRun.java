package com.sellenia.wamp;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.graphics.Rect;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.TextView;

import com.sellenia.wamp.core.Config;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import replacement.MusicServer;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app as a phone runs it, against the replacement server: before each test the server starts
 * on a free loopback port and the settings (system properties wamp.server, wamp.facebook) point the app at it, then
 * the app's process starts as on a fresh install. Activities that the app starts are followed one
 * by one, as the phone would show them. Background work (AsyncTasks, Rx io threads) runs on real
 * threads doing real HTTP; waitFor idles the main looper until what it waits for is there.
 */
public class AppRun extends ExternalResource {

    private static final long WAIT_MILLIS = 60000;

    public MusicServer server;

    private ActivityController<? extends Activity> current;
    /** The screens this test showed. */
    private final List<Activity> shown = new ArrayList<>();

    @Override
    protected void before() throws IOException {
        server = MusicServer.start(0);
        System.setProperty(Config.SERVER_PROPERTY, server.url());
        // The Facebook SDK's hosts, and a device's trust in the Graph replacement's certificate.
        System.setProperty(Config.FACEBOOK_PROPERTY, server.facebookDomain());
        javax.net.ssl.HttpsURLConnection.setDefaultSSLSocketFactory(server.graph.trust().getSocketFactory());
        // Robolectric keeps one class loader for a whole run, so the app's singletons outlive a
        // test; a fresh install starts a process that has none. Cleared right before the start,
        // so that a background thread of an earlier test can't make one in between.
        resetSingletons();
        // Frames are drawn by settle(), a bounded number at a time: a screen that keeps asking for
        // frames (a progress bar fed from a background thread while music plays) can't keep the
        // main looper busy for good, as it can when Robolectric draws each asked frame at once.
        ShadowChoreographer.setPaused(true);
        enableClicks();
        startProcess();
    }

    /**
     * Lets the main thread run what is due and draws the frames the screen asks for, as a phone
     * would (15 ms of the clock each), at most a second's worth.
     */
    public static void settle() {
        ShadowLooper.idleMainLooper();
        for (int frame = 0; frame < 60 && ShadowChoreographer.getNextVsyncTimeNanos() > SystemClock.uptimeNanos(); frame++) {
            ShadowLooper.idleMainLooper(ShadowChoreographer.getNextVsyncTimeNanos() - SystemClock.uptimeNanos(), java.util.concurrent.TimeUnit.NANOSECONDS);
        }
    }

    @Override
    protected void after() {
        // The frames this test's screens still ask for are drawn now, not in the next test.
        settle();
        leaveCurrent();
        settle();
        current = null;
        // The process ends with the test, and its windows with it: a late answer of a background
        // thread can't lay out a screen of this test during the next one.
        for (Activity activity : shown) {
            View decor = activity.getWindow().peekDecorView();
            if (decor != null && decor.isAttachedToWindow()) {
                activity.getWindowManager().removeViewImmediate(decor);
            }
        }
        shown.clear();
        if (server != null) {
            server.stop();
        }
        System.clearProperty(Config.SERVER_PROPERTY);
        System.clearProperty(Config.FACEBOOK_PROPERTY);
        resetSingletons();
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The app's process starts: Application.onCreate with no singleton alive. */
    private void startProcess() {
        ((App) app()).onCreate();
    }

    /**
     * The app is closed and its process ends; the next start finds what the install kept
     * (preferences, database) and nothing else.
     */
    public void restart() {
        leaveCurrent();
        current = null;
        settle();
        resetSingletons();
        startProcess();
    }

    /**
     * The system ends the app's process while the current screen is in the background, and later
     * brings that screen back from the state it saved.
     */
    public Activity restoreCurrentAfterProcessEnds() {
        Bundle state = new Bundle();
        Intent intent = current.getIntent();
        current.pause().saveInstanceState(state).stop();
        settle();
        resetSingletons();
        startProcess();
        current = Robolectric.buildActivity(current.get().getClass(), intent).setup(state);
        shown.add(current.get());
        settle();
        return current.get();
    }

    /** The launcher icon is tapped. */
    public Activity start() {
        return launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app(), LoginFragmentActivity.class));
    }

    public Activity launch(Intent intent) {
        leaveCurrent();
        enableClicks();
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            current = Robolectric.buildActivity(type, intent).setup();
            shown.add(current.get());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        settle();
        return current.get();
    }

    /** The screen the app started last comes to the front. */
    public Activity follow() {
        Intent next = shadowOf(app()).getNextStartedActivity();
        assertNotNull("the app started no screen", next);
        return launch(next);
    }

    /** Waits (bounded) for the app to start the screen of the given class, and shows it. */
    @SuppressWarnings("unchecked")
    public <T extends Activity> T followTo(final Class<T> type) {
        final List<Intent> started = new ArrayList<>();
        waitFor("the app starts " + type.getSimpleName(), new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Intent next;
                while ((next = shadowOf(app()).getNextStartedActivity()) != null) {
                    started.add(next);
                }
                for (Intent intent : started) {
                    if (intent.getComponent() != null && intent.getComponent().getClassName().equals(type.getName())) {
                        return true;
                    }
                }
                return false;
            }
        });
        Intent last = null;
        for (Intent intent : started) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(type.getName())) {
                last = intent;
            }
        }
        return (T) launch(last);
    }

    /** The onboarding's last page is tapped: Home. */
    public HomeFragmentActivity finishOnboarding(OnboardingFragmentActivity onboarding) {
        ViewPager pager = (ViewPager) onboarding.findViewById(R.id.viewPager);
        pager.setCurrentItem(pager.getAdapter().getCount() - 1, false);
        settle();
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (pager.getChildAt(i).getLeft() == pager.getScrollX()) {
                pager.getChildAt(i).findViewById(R.id.image).performClick();
            }
        }
        return followTo(HomeFragmentActivity.class);
    }

    public Activity current() {
        return current == null ? null : current.get();
    }

    /** Another app comes to the front over the current screen. */
    public void pauseCurrent() {
        current.pause();
    }

    /** The current screen comes back to the front. */
    public void resumeCurrent() {
        current.resume();
        settle();
    }

    private void leaveCurrent() {
        if (current == null) {
            return;
        }
        Activity activity = current.get();
        if (!activity.isDestroyed()) {
            current.pause().stop();
            if (activity.isFinishing()) {
                current.destroy();
            }
        }
        settle();
    }

    /**
     * ButterKnife's click listeners ignore clicks until a runnable that the last click posted to its
     * view has run, on the phone's next frame. Robolectric can drop that runnable when the view's
     * window is torn down first (a click that opens another screen), and every later click in the
     * process would then be ignored. On a phone a new screen comes after that frame.
     */
    private static void enableClicks() {
        try {
            java.lang.reflect.Field enabled = Class.forName("butterknife.internal.DebouncingOnClickListener")
                    .getDeclaredField("enabled");
            enabled.setAccessible(true);
            enabled.set(null, true);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Lets the main thread and the background threads run until the condition holds. The main
     * looper's clock moves on with the time waited, so delayed messages come due as on a phone.
     */
    public static void waitFor(String what, Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + WAIT_MILLIS;
        while (true) {
            ShadowLooper.idleMainLooper(10, java.util.concurrent.TimeUnit.MILLISECONDS);
            settle();
            try {
                if (Boolean.TRUE.equals(condition.call())) {
                    return;
                }
            } catch (Exception e) {
                throw new AssertionError(what, e);
            }
            if (System.currentTimeMillis() > end) {
                // What the app's threads were doing, for the one reading the run's log.
                for (java.util.Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
                    System.err.println("THREAD " + thread.getKey() + " " + java.util.Arrays.toString(thread.getValue()));
                }
                fail("timed out waiting until " + what);
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Waits until the latest dialog shows the given text, and returns that dialog. */
    public static Dialog waitForDialog(final String text) {
        waitFor("a dialog shows \"" + text + "\"", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Dialog dialog = ShadowDialog.getLatestDialog();
                return dialog != null && dialog.isShowing() && texts(dialog.getWindow().getDecorView()).contains(text);
            }
        });
        return ShadowDialog.getLatestDialog();
    }

    /** The texts a person sees in this view tree. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE || !view.getGlobalVisibleRect(new Rect())) {
            return texts;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                texts.addAll(texts(group.getChildAt(i)));
            }
        }
        return texts;
    }

    public static List<String> screenTexts(Activity activity) {
        return texts(activity.getWindow().getDecorView());
    }

    /** Taps the shown view that carries the text (a row of a list is tapped as the list's item). */
    public static void tap(View root, String text) {
        // A button before a title that reads the same.
        View view = find(root, text, true);
        if (view == null) {
            view = find(root, text, false);
        }
        if (view == null) {
            // A person scrolls the lists on the screen until the row comes into view.
            for (AbsListView list : lists(root)) {
                // Bounded: an endless list grows as it is scrolled.
                for (int position = 0; view == null && position < Math.min(list.getCount(), 200); position++) {
                    list.setSelection(position);
                    settle();
                    view = find(list, text, false);
                }
            }
        }
        assertNotNull("nothing shows \"" + text + "\"", view);
        View row = view;
        while (row.getParent() instanceof View && !(row.getParent() instanceof AdapterView)) {
            row = (View) row.getParent();
        }
        if (row.getParent() instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) row.getParent();
            int position = list.getPositionForView(row);
            list.performItemClick(row, position, list.getItemIdAtPosition(position));
        } else {
            view.performClick();
        }
        settle();
    }

    private static List<AbsListView> lists(View view) {
        List<AbsListView> lists = new ArrayList<>();
        if (view instanceof AbsListView) {
            lists.add((AbsListView) view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                lists.addAll(lists(((ViewGroup) view).getChildAt(i)));
            }
        }
        return lists;
    }

    private static View find(View view, String text, boolean clickable) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())
                && (!clickable || view.isClickable())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), text, clickable);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Sets to null every static field of the app's classes that holds the class's own instance
     * (the getInstance() singletons), as a new process would have them, and drops the Facebook SDK's
     * active session. App.instance stays: the
     * new App.onCreate sets it, and work still running from before must not find it null.
     */
    private static void resetSingletons() {
        // Nor has a new process the Facebook SDK's session.
        com.facebook.Session.setActiveSession(null);
        List<String> names = new ArrayList<>();
        collect(new File("target/classes/com/sellenia/wamp"), "com.sellenia.wamp", names);
        ClassLoader loader = AppRun.class.getClassLoader();
        for (String name : names) {
            try {
                Class<?> type = Class.forName(name, false, loader);
                if (type == App.class) {
                    continue;
                }
                for (Field field : type.getDeclaredFields()) {
                    int modifiers = field.getModifiers();
                    if (Modifier.isStatic(modifiers) && !Modifier.isFinal(modifiers) && field.getType() == type) {
                        field.setAccessible(true);
                        field.set(null, null);
                    }
                }
            } catch (ClassNotFoundException | IllegalAccessException | LinkageError e) {
                throw new AssertionError(name, e);
            }
        }
    }

    private static void collect(File dir, String packageName, List<String> names) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            String name = file.getName();
            if (file.isDirectory()) {
                collect(file, packageName + "." + name, names);
            } else if (name.endsWith(".class") && !name.contains("$")) {
                names.add(packageName + "." + name.substring(0, name.length() - ".class".length()));
            }
        }
    }
}
