package com.sellenia.wamp.browse;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.sellenia.wamp.AppRun;
import com.sellenia.wamp.HomeFragmentActivity;
import com.sellenia.wamp.LoginFragmentActivity;
import com.sellenia.wamp.OnboardingFragmentActivity;
import com.sellenia.wamp.R;
import com.sellenia.wamp.fragment.login.LoginFragment;


import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import static com.sellenia.wamp.AppRun.waitFor;
import static org.junit.Assert.assertNotNull;

/**
 * The steps a person takes to browse, on top of the shared AppRun: the start and the
 * login through the UI (welcome, Log in, username and password, Log in, the onboarding, Home),
 * taps on texts, drawer items, promotion banners and list rows, back, and bounded waits for what
 * a screen holds (scrolled into sight or not).
 */
public final class BrowseSteps {

    private BrowseSteps() {
    }

    /** Start, welcome, Log in with alice's name and password, the onboarding's last page: Home. */
    static HomeFragmentActivity logInToHome(AppRun run) {
        return logInToHome(run, "alice");
    }

    /** Start, welcome, Log in with the user's name and password, the onboarding's last page: Home. */
    static HomeFragmentActivity logInToHome(AppRun run, String user) {
        final LoginFragmentActivity login = (LoginFragmentActivity) run.start();
        login.findViewById(R.id.loginButton).performClick();
        waitFor("the login form is shown", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Fragment form = login.getSupportFragmentManager().findFragmentByTag(LoginFragment.TAG);
                return form != null && form.isResumed() && form.getView() != null;
            }
        });
        View form = login.getSupportFragmentManager().findFragmentByTag(LoginFragment.TAG).getView();
        ((EditText) form.findViewById(R.id.username)).setText(user);
        ((EditText) form.findViewById(R.id.password)).setText(user + "-password");
        form.findViewById(R.id.loginButton).performClick();
        return run.finishOnboarding(run.followTo(OnboardingFragmentActivity.class));
    }

    /** The texts of every shown view of the screen, scrolled into sight or not. */
    static List<String> allTexts(View view) {
        List<String> texts = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) {
            return texts;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                texts.addAll(allTexts(group.getChildAt(i)));
            }
        }
        return texts;
    }

    static List<String> allTexts(Activity activity) {
        return allTexts(activity.getWindow().getDecorView());
    }

    /** Waits (bounded) until the screen holds the texts, shown in sight or further down. */
    static void waitForTexts(final Activity activity, final String... texts) {
        waitFor("the screen holds " + Arrays.toString(texts), new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return allTexts(activity).containsAll(Arrays.asList(texts));
            }
        });
    }

    /** Taps the shown view that carries the text: a row as its list's item, else its clickable ancestor. */
    static void tapText(Activity activity, String text) {
        tapIn(activity.getWindow().getDecorView(), text);
    }

    /** Opens the navigation drawer's item that carries the text. */
    static void openFromDrawer(Activity activity, String text) {
        tapIn(activity.findViewById(R.id.drawerList), text);
    }

    static void tapIn(View root, String text) {
        View view = find(root, text);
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
            View clickable = view;
            while (!clickable.isClickable() && clickable.getParent() instanceof View) {
                clickable = (View) clickable.getParent();
            }
            clickable.performClick();
        }
        AppRun.settle();
    }

    /** Long-presses the list row that carries the text, as a person opens its context menu. */
    public static void longPressRow(Activity activity, String text) {
        View row = find(activity.getWindow().getDecorView(), text);
        assertNotNull("nothing shows \"" + text + "\"", row);
        while (!(row.getParent() instanceof AdapterView)) {
            row = (View) row.getParent();
        }
        AbsListView list = (AbsListView) row.getParent();
        list.showContextMenuForChild(row);
        AppRun.settle();
    }

    static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Back, as the person presses it: the app starts the screen it came from. */
    static <T extends Activity> T back(AppRun run, Activity activity, Class<T> to) {
        activity.onBackPressed();
        return run.followTo(to);
    }
    /** Turns Home's promotion carousel to the banner that carries the text, and taps it. */
    static void tapPromotion(Activity home, String header) {
        final ViewPager pager = (ViewPager) home.findViewById(R.id.viewPager);
        waitFor("the promotions are shown", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return pager.getAdapter() != null && pager.getAdapter().getCount() > 0;
            }
        });
        for (int i = 0; i < 6 && find(pager, header) == null; i++) {
            pager.setCurrentItem(pager.getCurrentItem() + 1, false);
            AppRun.settle();
        }
        View view = find(pager, header);
        while (view.getId() != R.id.container) {
            view = (View) view.getParent();
        }
        view.performClick();
        AppRun.settle();
    }


    /** The title the screen's toolbar shows. */
    static String title(Activity activity) {
        return String.valueOf(((ActionBarActivity) activity).getSupportActionBar().getTitle());
    }
}
