package com.sellenia.wamp.search;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListPopupWindow;
import android.widget.ListView;

import com.sellenia.wamp.AppRun;
import com.sellenia.wamp.HomeFragmentActivity;
import com.sellenia.wamp.LoginFragmentActivity;
import com.sellenia.wamp.OnboardingFragmentActivity;
import com.sellenia.wamp.R;
import com.sellenia.wamp.SearchFragmentActivity;
import com.sellenia.wamp.fragment.login.LoginFragment;
import com.sellenia.wamp.fragment.search.SearchHistoryFragment;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowListPopupWindow;
import org.robolectric.shadows.ShadowViewRootImpl;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.concurrent.Callable;

import static com.sellenia.wamp.AppRun.screenTexts;
import static com.sellenia.wamp.AppRun.texts;
import static com.sellenia.wamp.AppRun.waitFor;
import static org.robolectric.Shadows.shadowOf;

/**
 * Steps of the search jobs on top of AppRun: logging in through the screens, and showing a screen
 * as the phone's window manager does, which Robolectric leaves out (the window is marked visible
 * and gets the focus, so the search field's suggestion dropdown can open).
 */
class SearchSteps {

    private final AppRun run;

    SearchSteps(AppRun run) {
        this.run = run;
    }

    /** Welcome -> Log in -> username and password -> Log in -> onboarding's last page: Home. */
    HomeFragmentActivity logInToHome(String username, String password) {
        final LoginFragmentActivity activity = (LoginFragmentActivity) run.start();
        activity.findViewById(R.id.loginButton).performClick();
        waitFor("the login form is shown", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Fragment form = activity.getSupportFragmentManager().findFragmentByTag(LoginFragment.TAG);
                return form != null && form.isResumed() && form.getView() != null;
            }
        });
        View form = activity.getSupportFragmentManager().findFragmentByTag(LoginFragment.TAG).getView();
        ((EditText) form.findViewById(R.id.username)).setText(username);
        ((EditText) form.findViewById(R.id.password)).setText(password);
        form.findViewById(R.id.loginButton).performClick();

        return run.finishOnboarding(run.followTo(OnboardingFragmentActivity.class));
    }

    /** The toolbar's Search action on any screen: the search screen, shown. */
    SearchFragmentActivity openSearch(Activity from) {
        shadowOf(from).clickMenuItem(R.id.action_global_search);
        return show(run.followTo(SearchFragmentActivity.class));
    }

    /** The window manager marks the screen's window visible and gives it the focus. */
    static <T extends Activity> T show(T activity) {
        Object root = activity.getWindow().getDecorView().getViewRootImpl();
        ReflectionHelpers.callInstanceMethod(root, "handleAppVisibility",
                ReflectionHelpers.ClassParameter.from(boolean.class, true));
        AppRun.settle();
        ((ShadowViewRootImpl) Shadow.extract(root)).callWindowFocusChanged(true);
        AppRun.settle();
        return activity;
    }

    static SearchView.SearchAutoComplete field(Activity search) {
        return (SearchView.SearchAutoComplete) search.findViewById(R.id.search_src_text);
    }

    /** Types into the search field and waits for the suggestion dropdown; returns its list. */
    static ListView type(Activity search, String text) {
        final SearchView.SearchAutoComplete field = field(search);
        field.setText(text);
        waitFor("suggestions drop down", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return field.isPopupShowing();
            }
        });
        ListPopupWindow popup = ShadowListPopupWindow.getLatestListPopupWindow();
        return popup.getListView();
    }

    /** The keyboard's Search key. */
    static void submit(Activity search) {
        field(search).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        AppRun.settle();
    }

    /** Waits until the screen shows all the texts, and returns what it shows. */
    static List<String> waitForTexts(final Activity activity, final String... expected) {
        waitFor("the screen shows " + java.util.Arrays.toString(expected), new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return screenTexts(activity).containsAll(java.util.Arrays.asList(expected));
            }
        });
        return screenTexts(activity);
    }

    /** Taps a tab of the results and waits until its page shows exactly the given texts. */
    static void tab(final Activity search, final String title, String... expected) {
        waitFor("the results show the " + title + " tab", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return texts(search.findViewById(R.id.slidingTabs)).contains(title);
            }
        });
        AppRun.tap(search.findViewById(R.id.slidingTabs), title);
        final List<String> wanted = java.util.Arrays.asList(expected);
        waitFor("the " + title + " tab shows " + wanted, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return texts(search.findViewById(R.id.viewPager)).equals(wanted);
            }
        });
    }

    /** The search history list, once the history is shown again. */
    static View historyList(final SearchFragmentActivity search) {
        waitFor("the history is shown", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Fragment history = search.getSupportFragmentManager().findFragmentByTag(SearchHistoryFragment.TAG);
                return history != null && history.isResumed() && history.getView() != null;
            }
        });
        return search.getSupportFragmentManager().findFragmentByTag(SearchHistoryFragment.TAG).getView();
    }

    /** Waits until the history list shows exactly the given rows (texts, secondary texts). */
    static void waitForHistory(SearchFragmentActivity search, String... rows) {
        final View list = historyList(search);
        final List<String> wanted = java.util.Arrays.asList(rows);
        waitFor("the history shows " + wanted, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return texts(list).equals(wanted);
            }
        });
    }
}
