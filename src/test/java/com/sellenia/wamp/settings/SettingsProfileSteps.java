package com.sellenia.wamp.settings;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.sellenia.wamp.AppRun;
import com.sellenia.wamp.HomeFragmentActivity;
import com.sellenia.wamp.LoginFragmentActivity;
import com.sellenia.wamp.OnboardingFragmentActivity;
import com.sellenia.wamp.R;
import com.sellenia.wamp.fragment.login.LoginFragment;

import org.robolectric.Robolectric;

import java.util.concurrent.Callable;

import static com.sellenia.wamp.AppRun.tap;
import static com.sellenia.wamp.AppRun.waitFor;

/**
 * The steps a person takes in the settings and profile jobs, on top of AppRun: log in
 * through the welcome screen and the onboarding to Home, open a drawer item, tap a list row.
 */
public final class SettingsProfileSteps {

    private SettingsProfileSteps() {
    }

    /** Start, Log in, username and password, Log in, the onboarding's last page: Home. */
    public static HomeFragmentActivity logInToHome(AppRun run, String username, String password) {
        LoginFragmentActivity activity = (LoginFragmentActivity) run.start();
        activity.findViewById(R.id.loginButton).performClick();
        waitForFragment(activity, LoginFragment.TAG);
        View form = activity.getSupportFragmentManager().findFragmentByTag(LoginFragment.TAG).getView();
        ((EditText) form.findViewById(R.id.username)).setText(username);
        ((EditText) form.findViewById(R.id.password)).setText(password);
        form.findViewById(R.id.loginButton).performClick();

        return run.finishOnboarding(run.followTo(OnboardingFragmentActivity.class));
    }

    public static <T extends Fragment> T waitForFragment(final FragmentActivity activity, final String tag) {
        waitFor(tag + " is shown", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag(tag);
                return fragment != null && fragment.isResumed() && fragment.getView() != null;
            }
        });
        @SuppressWarnings("unchecked")
        T fragment = (T) activity.getSupportFragmentManager().findFragmentByTag(tag);
        return fragment;
    }

    /** Opens the drawer and taps its item with the given label. */
    public static void openFromDrawer(Activity activity, String label) {
        ((DrawerLayout) activity.findViewById(R.id.drawerLayout)).openDrawer(GravityCompat.START);
        AppRun.settle();
        ListView list = findList(activity.findViewById(R.id.navigationDrawer));
        tapRow(list, label);
    }

    /** Scrolls the list until a row shows the text, and taps it. */
    public static void tapRow(ListView list, String text) {
        scrollTo(list, text);
        tap(list, text);
    }

    /** Scrolls the list until a row shows the text. */
    public static void scrollTo(final ListView list, final String text) {
        for (int i = 0; i < list.getCount(); i++) {
            list.setSelection(i);
            AppRun.settle();
            if (shows(list, text)) {
                return;
            }
        }
        throw new AssertionError("no row shows \"" + text + "\"");
    }

    /** The Settings screen's list. */
    public static ListView settingsList(Activity settings) {
        return findList(settings.findViewById(R.id.fragmentContainer));
    }

    /** Scrolls the list to the row with the title and returns that row. */
    public static View row(ListView list, String title) {
        scrollTo(list, title);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (shows(row, title)) {
                return row;
            }
        }
        throw new AssertionError("no row shows \"" + title + "\"");
    }

    /** The titles of all rows of the Settings list, top to bottom. */
    public static java.util.List<String> rowTitles(ListView list) {
        java.util.List<String> titles = new java.util.ArrayList<>();
        android.widget.ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            titles.add(((com.sellenia.wamp.model.SettingsItem) adapter.getItem(i)).getTitle());
        }
        return titles;
    }

    /** Whether a shown view in the tree carries the text. */
    public static boolean shows(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return false;
        }
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The device's media store, as far as the camera part of the picture chooser needs it: a
     * camera output file is scanned into a content URI (Android does so when the chooser starts).
     */
    public static void installMediaStore() {
        Robolectric.buildContentProvider(MediaStoreProvider.class).create(MediaStore.AUTHORITY);
    }

    public static class MediaStoreProvider extends ContentProvider {
        private int lastId;

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable("uri", ContentUris.withAppendedId(MediaStore.Files.getContentUri("external"), ++lastId));
            return out;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    public static ListView findList(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView list = findList(((ViewGroup) view).getChildAt(i));
                if (list != null) {
                    return list;
                }
            }
        }
        return null;
    }
}
