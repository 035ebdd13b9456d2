package com.sellenia.wamp.collection;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.sellenia.wamp.AppRun;
import com.sellenia.wamp.HomeFragmentActivity;
import com.sellenia.wamp.LoginFragmentActivity;
import com.sellenia.wamp.OnboardingFragmentActivity;
import com.sellenia.wamp.R;
import com.sellenia.wamp.enums.DrawerListItem;
import com.sellenia.wamp.fragment.login.LoginFragment;

import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import static com.sellenia.wamp.AppRun.waitFor;

/**
 * Steps a person takes for the collection jobs, on top of AppRun: log in through the
 * welcome screen and the onboarding to Home, open a drawer item, wait for shown texts and toasts.
 */
public class CollectionSteps {

    private final AppRun run;

    public CollectionSteps(AppRun run) {
        this.run = run;
    }

    /** Start, Log in on the welcome screen, username and password, Log in, onboarding: Home. */
    public HomeFragmentActivity logIn(String username) {
        forgetEarlyDatabaseHelper();
        final LoginFragmentActivity activity = (LoginFragmentActivity) run.start();
        activity.findViewById(R.id.loginButton).performClick();
        Fragment form = waitForFragment(activity, LoginFragment.TAG);
        ((EditText) form.getView().findViewById(R.id.username)).setText(username);
        ((EditText) form.getView().findViewById(R.id.password)).setText(username + "-password");
        form.getView().findViewById(R.id.loginButton).performClick();

        return run.finishOnboarding(run.followTo(OnboardingFragmentActivity.class));
    }

    /**
     * AppRun clears the singletons before it starts the server and then the app's process; a
     * background thread left from the test before can make the database helper in that gap, with
     * no application context yet. A fresh process has none, so it is dropped here (after the start)
     * and the next use makes it with the app's context.
     */
    private static void forgetEarlyDatabaseHelper() {
        try {
            java.lang.reflect.Field field = com.sellenia.wamp.database.DatabaseHelper.class.getDeclaredField("instance");
            field.setAccessible(true);
            synchronized (com.sellenia.wamp.database.DatabaseHelper.class) {
                field.set(null, null);
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Opens the drawer's item, as a tap on its row. */
    public static void drawer(Activity activity, DrawerListItem item) {
        ListView list = (ListView) activity.findViewById(R.id.drawerList);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) == item) {
                list.performItemClick(null, i, list.getItemIdAtPosition(i));
            }
        }
        AppRun.settle();
    }

    /** Long-presses the list row that shows the text, as a person opens its context menu. */
    public static void longPressRow(Activity activity, String text) {
        java.util.List<View> found = new java.util.ArrayList<>();
        collectTexts(activity.getWindow().getDecorView(), text, found);
        if (found.isEmpty()) {
            throw new AssertionError("nothing shows \"" + text + "\"");
        }
        View row = found.get(0);
        while (!(row.getParent() instanceof android.widget.AbsListView)) {
            row = (View) row.getParent();
        }
        ((android.widget.AbsListView) row.getParent()).showContextMenuForChild(row);
        AppRun.settle();
    }

    /** Scrolls the screen's lists until the text shows (lists show only the rows that fit). */
    public static void scrollTo(Activity activity, String text) {
        java.util.List<android.widget.AbsListView> lists = new java.util.ArrayList<>();
        collectLists(activity.getWindow().getDecorView(), lists);
        for (android.widget.AbsListView list : lists) {
            for (int i = 0; i < list.getCount() && !AppRun.screenTexts(activity).contains(text); i++) {
                list.setSelection(i);
                AppRun.settle();
            }
        }
    }

    private static void collectLists(View view, java.util.List<android.widget.AbsListView> lists) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof android.widget.AbsListView) {
            lists.add((android.widget.AbsListView) view);
        } else if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectLists(group.getChildAt(i), lists);
            }
        }
    }

    /** Taps the last shown view with the text (a dialog's button after a title of the same words). */
    public static void tapLast(View root, String text) {
        java.util.List<View> found = new java.util.ArrayList<>();
        collectTexts(root, text, found);
        if (found.isEmpty()) {
            throw new AssertionError("nothing shows \"" + text + "\"");
        }
        found.get(found.size() - 1).performClick();
        AppRun.settle();
    }

    private static void collectTexts(View view, String text, java.util.List<View> found) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof android.widget.TextView && text.equals(((android.widget.TextView) view).getText().toString())) {
            found.add(view);
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), text, found);
            }
        }
    }

    public static Fragment waitForFragment(final FragmentActivity activity, final String tag) {
        waitFor(tag + " is shown", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag(tag);
                return fragment != null && fragment.isResumed() && fragment.getView() != null;
            }
        });
        return activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** Waits until the screen shows the text. */
    public static void waitForText(final Activity activity, final String text) {
        waitFor("the screen shows \"" + text + "\"", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return AppRun.screenTexts(activity).contains(text);
            }
        });
    }

    /** Waits until a view of the tree shows the text. */
    public static void waitForText(final View root, final String text) {
        waitFor("the view shows \"" + text + "\"", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return AppRun.texts(root).contains(text);
            }
        });
    }

    /** Waits until the latest toast says the text. */
    public static void waitForToast(final String text) {
        waitFor("a toast says \"" + text + "\"", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return text.equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }
}
