/*
 * Shared base for the app's screens. It installs the toolbar, the navigation drawer and a content
 * fragment into whatever layout a subclass sets, and adds a global search menu item. Each screen's
 * Intent is pushed onto a navigation stack in onPause and popped when back is pressed with an
 * empty fragment back stack. One broadcast receiver lives from onCreate to onDestroy and handles
 * kill-all and hi-fi upgrade events. A second receiver lives only between onResume and onPause and
 * handles session-expired and out-of-space events. onResume also reads stored preferences to
 * decide whether to show the upgrade and conversion dialogs.
 */
package com.sellenia.wamp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.LinearLayout;

import com.sellenia.wamp.core.UserSession;
import com.sellenia.wamp.enums.AppMode;
import com.sellenia.wamp.enums.LoginAction;
import com.sellenia.wamp.factory.DialogFactory;
import com.sellenia.wamp.factory.GoogleAnalyticsFactory;
import com.sellenia.wamp.factory.MiscFactory;
import com.sellenia.wamp.factory.MusicFactory;
import com.sellenia.wamp.factory.NavigationFactory;
import com.sellenia.wamp.factory.PlaylistFactory;
import com.sellenia.wamp.fragment.NavigationDrawerFragment;
import com.sellenia.wamp.fragment.dialog.MessageDialog;
import com.sellenia.wamp.interfaces.HiFiUpgradedListener;
import com.sellenia.wamp.offline.DownloadManager;
import com.sellenia.wamp.rest.InvalidSessionHandler;
import com.sellenia.wamp.util.SecurePreferences;
import com.sellenia.wamp.util.StringUtils;
import com.facebook.AppEventsLogger;

import java.util.Calendar;
import java.util.Date;

/**
 * Subclasses call one of the setContentView overloads after super.onCreate. That call is what
 * finds the toolbar and the drawer, so without it isNavigationDrawerOpen stays false and back
 * skips the drawer step.
 */
public class BaseFragmentActivity extends ActionBarActivity implements HiFiUpgradedListener
{
    /**
     * Handled by receiver, which is registered for the whole create-to-destroy span, so every live
     * screen reacts, including screens in the background.
     */
    public static final String ACTION_KILL_ALL_ACTIVITIES = "com.sellenia.wamp.action.KILL_ALL_ACTIVITIES";
    public static final String ACTION_SHOW_HIFI_UPGRADED_DIALOG = "com.sellenia.wamp.action.SHOW_HIFI_UPGRADED_DIALOG";

    /**
     * Conversion dialog throttling. While the dialog has been shown fewer than
     * CONVERSION_MAX_FIRST_DAY (3) times, it reappears once more than CONVERSION_HOUR_INTERVAL (1)
     * hour has passed since the last showing. After that, it reappears only when more than
     * CONVERSION_DAYS_INTERVAL (5) days have passed.
     */
    private static final int CONVERSION_DAYS_INTERVAL = 5;
    private static final int CONVERSION_HOUR_INTERVAL = 1;
    private static final int CONVERSION_MAX_FIRST_DAY = 3;

    /**
     * Passed to AppEventsLogger.activateApp in onResume and to deactivateApp in onPause.
     */
    private static final String FACEBOOK_APP_ID = "YOUR_FACEBOOK_APP_ID";

    private NavigationDrawerFragment mNavigationDrawerFragment;

    /**
     * Filled only when isStateFul is true. onPause saves the activity state into the launching
     * Intent under "activity_instance_state", and onCreate reads it back here for a later launch
     * with that same Intent.
     */
    protected Bundle activityInstanceState;
    /**
     * Looked up in setContentView(int); null when the layout has no placeholderContainer view.
     */
    protected LinearLayout mPlaceholderContainer;
    /**
     * Set true at the end of onPause and false at the end of onResume. It starts false, so it is
     * false during the first onCreate.
     */
    protected boolean isActivityPaused;
    /**
     * When true, onPause pushes this screen's Intent onto the navigation stack. It is cleared when
     * the screen leaves by back press or by the kill-all broadcast, so a leaving screen is not
     * recorded.
     */
    protected boolean pushToNavigationStack = true;
    /**
     * Read at the start of onCreate, so a subclass must set it before super.onCreate runs.
     */
    protected boolean isStateFul;

    /**
     * Tracks whether exceptionReceiver is currently registered. It is registered at most once per
     * resume and unregistered only while registered, because unregistering a receiver that is not
     * registered throws IllegalArgumentException.
     */
    private boolean isExceptionReceiverSet;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if (isStateFul)
        {
            activityInstanceState = getIntent().getBundleExtra("activity_instance_state");
        }
        // Phones are held to an orientation chosen without the sensor. Tablets and the video
        // player screen still rotate.
        if (!MiscFactory.getInstance().isTablet() && !(this instanceof VideoPlayerFragmentActivity))
        {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
        }
        // Unregistered in onDestroy, not onPause, so kill-all and upgrade broadcasts still reach
        // paused screens.
        initBroadcastReceiver();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        addGlobalMenuItems(menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == R.id.action_global_search)
        {
            NavigationFactory.getInstance().showSearch(this);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void addGlobalMenuItems(Menu menu)
    {
        getMenuInflater().inflate(R.menu.global, menu);
        // Subclasses override shouldHideGlobalSearch to drop the search item on screens where it
        // makes no sense.
        if (shouldHideGlobalSearch())
        {
            menu.findItem(R.id.action_global_search).setVisible(false);
        }
    }

    /**
     * Hook for subclasses; by default search stays visible.
     */
    protected boolean shouldHideGlobalSearch()
    {
        return false;
    }

    @Override
    public void onBackPressed()
    {
        // Back first closes an open drawer, then pops a fragment back-stack entry, and only when
        // neither applies does it leave the screen.
        if (isNavigationDrawerOpen())
        {
            mNavigationDrawerFragment.closeDrawer();
        }
        else if (getSupportFragmentManager().getBackStackEntryCount() > 0)
        {
            super.onBackPressed();
        }
        else
        {
            // Cleared before finish so the following onPause does not push back onto the stack the
            // Intent just popped. onPause calls removePotentialDuplicates instead.
            pushToNavigationStack = false;
            NavigationFactory.getInstance().popNavigationStack(this, getIntent());
            finish();
        }
    }

    /**
     * Reached from onResume when InvalidSessionHandler holds an exception, and from
     * exceptionReceiver on the invalid-session broadcast. Clearing the exception keeps the next
     * onResume from showing the dialog again. Pressing OK starts login with
     * LoginAction.INVALID_SESSION.
     */
    protected void handleInvalidSession()
    {
        // pause download and player
        DownloadManager.getInstance().pause();
        MusicFactory.getAudioPlayer().pause();

        // set app mode
        UserSession.getInstance().setAppMode(AppMode.LOGGED_OUT);

        // clear exception
        InvalidSessionHandler.getInstance().clearException();

        // show dialog
        new MessageDialog.Builder(this)
                .setTitle(R.string.session_expired_title)
                .setMessage(StringUtils.format(R.string.session_expired_format, StringUtils.getString(R.string.app_name)))
                .setListener(new MessageDialog.MessageDialogListener()
                {
                    @Override
                    public void okClick()
                    {
                        MiscFactory.getInstance().logIn(BaseFragmentActivity.this, LoginAction.INVALID_SESSION);
                    }
                })
                .show(getSupportFragmentManager());
    }

    private void initBroadcastReceiver()
    {
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_KILL_ALL_ACTIVITIES);
        filter.addAction(ACTION_SHOW_HIFI_UPGRADED_DIALOG);
        registerReceiver(receiver, filter);
    }

    private BroadcastReceiver receiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Intents without an action are ignored.
            if (action != null)
            {
                if (action.equals(ACTION_KILL_ALL_ACTIVITIES))
                {
                    finish();
                    // Prevents the onPause that follows finish from pushing this screen onto the
                    // navigation stack.
                    pushToNavigationStack = false;
                }
                else if (action.equals(ACTION_SHOW_HIFI_UPGRADED_DIALOG))
                {
                    tryToShowHifiUpgradedDialog();
                }
            }
        }
    };

    private void initExceptionReceiver()
    {
        // Keeps a second onResume without an intervening onPause from registering the same
        // receiver twice.
        if (!isExceptionReceiverSet)
        {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.sellenia.wamp.rest.action.INVALID_SESSION");
            filter.addAction("com.sellenia.wamp.offline.action.NO_AVAILABLE_SPACE");
            // Priority 1 puts this receiver ahead of default-priority receivers of an ordered
            // broadcast, so its abortBroadcast calls stop them from also handling the event.
            filter.setPriority(1);
            registerReceiver(exceptionReceiver, filter);
            isExceptionReceiverSet = true;
        }
    }

    private BroadcastReceiver exceptionReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (action != null)
            {
                if (action.equals("com.sellenia.wamp.rest.action.INVALID_SESSION"))
                {
                    // Only the foreground screen has this receiver registered, and aborting keeps
                    // lower-priority receivers from reacting as well.
                    abortBroadcast();
                    handleInvalidSession();
                }
                else if (action.equals("com.sellenia.wamp.offline.action.NO_AVAILABLE_SPACE"))
                {
                    abortBroadcast();
                    new MessageDialog.Builder(getApplicationContext())
                            .setTitle(R.string.no_available_space_title)
                            .setMessage(R.string.no_available_space)
                            .show(getSupportFragmentManager());
                }
            }
        }
    };

    public boolean isPushToNavigationStack()
    {
        return pushToNavigationStack;
    }

    @Override
    public void setContentView(int layoutResId)
    {
        super.setContentView(layoutResId);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        // Layouts without R.id.toolbar keep whatever action bar the theme provides.
        if (toolbar != null)
        {
            setSupportActionBar(toolbar);
        }

        mNavigationDrawerFragment = (NavigationDrawerFragment)
                getSupportFragmentManager().findFragmentById(R.id.navigationDrawer);

        // The drawer fragment comes from the layout. When it is present, it is bound to the
        // DrawerLayout and the toolbar; otherwise the field stays null.
        if (mNavigationDrawerFragment != null)
        {
            mNavigationDrawerFragment.setUp(R.id.navigationDrawer, (DrawerLayout)
                    findViewById(R.id.drawerLayout), toolbar);
        }

        mPlaceholderContainer = (LinearLayout) findViewById(R.id.placeholderContainer);
    }

    public void setContentView(Fragment contentFragment, boolean dualPane, String tag)
    {
        // Both layouts must contain R.id.fragmentContainer, since that is where the fragment is
        // placed.
        int layoutResourceId = dualPane ? R.layout.dual_pane_layout : R.layout.single_fragment_layout;
        setContentView(contentFragment, tag, layoutResourceId);
    }

    public void setContentView(Fragment contentFragment, String tag)
    {
        setContentView(contentFragment, tag, R.layout.single_fragment_layout);
    }

    private void setContentView(Fragment contentFragment, String tag, int layoutResourceId)
    {
        setContentView(layoutResourceId);

        FragmentManager fragmentManager = getSupportFragmentManager();

        // If a fragment with this tag already exists, for example one restored by the
        // FragmentManager after recreation, it is kept and contentFragment is dropped. A null tag
        // always replaces.
        if (tag == null || fragmentManager.findFragmentByTag(tag) == null)
        {
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.fragmentContainer, contentFragment, tag);
            fragmentTransaction.commit();
            // Runs the commit at once, so the fragment is already added to the FragmentManager
            // when this method returns.
            fragmentManager.executePendingTransactions();
        }
    }

    /**
     * Uses the view-pager layout with no content fragment; the subclass fills the pager and tabs
     * itself.
     */
    public void setDefaultContentView()
    {
        setContentView(R.layout.single_viewpager_layout);
    }

    public void setEmptyContentView(Fragment contentFragment, String tag)
    {
        setContentView(contentFragment, tag, R.layout.empty_layout);
    }

    /**
     * These setters assume an action bar exists, either from the theme or from a toolbar installed
     * by setContentView(int).
     */
    public void setIcon(int resId)
    {
        getSupportActionBar().setIcon(resId);
    }

    public void setSubtitle(String subtitle)
    {
        getSupportActionBar().setSubtitle(subtitle);
    }

    @Override
    public void setTitle(int resId)
    {
        getSupportActionBar().setTitle(resId);
    }

    public void setTitle(String title)
    {
        getSupportActionBar().setTitle(title);
    }

    public boolean isNavigationDrawerOpen()
    {
        return mNavigationDrawerFragment != null && mNavigationDrawerFragment.isDrawerOpen();
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        AppEventsLogger.activateApp(this, FACEBOOK_APP_ID);

        overridePendingTransition(R.anim.disappear, R.anim.appear);
        // Registered on every resume and removed on every pause, so session and storage events are
        // handled only by the foreground screen.
        initExceptionReceiver();
        PlaylistFactory.getInstance().getAddToPlaylistHelper().onResume(getSupportFragmentManager());

        // A session failure already recorded in InvalidSessionHandler is handled here as well as
        // through the broadcast. handleInvalidSession clears it, so it is handled once.
        if (InvalidSessionHandler.getInstance().getException() != null)
        {
            handleInvalidSession();
        }
        tryToShowHifiUpgradedDialog();
        tryToShowConversionDialog();

        isActivityPaused = false;
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        GoogleAnalyticsFactory.trackScreen(this);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // receiver is always registered in onCreate, so it is removed unconditionally;
        // exceptionReceiver is removed only if the flag says it is still registered.
        unregisterReceiver(receiver);
        if (isExceptionReceiverSet)
        {
            unregisterReceiver(exceptionReceiver);
        }
        isExceptionReceiverSet = false;
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        AppEventsLogger.deactivateApp(this, FACEBOOK_APP_ID);
        PlaylistFactory.getInstance().getAddToPlaylistHelper().onPause();
        if (isStateFul)
        {
            // The state goes into the screen's own Intent, so that Intent carries the state when
            // it is pushed onto the navigation stack just below.
            Bundle activityBundle = new Bundle();
            onSaveInstanceState(activityBundle);
            getIntent().putExtra("activity_instance_state", activityBundle);
        }
        // A configuration change recreates the same screen, so its Intent is not pushed. Screens
        // leaving by back or kill-all are not pushed either; both cases call
        // removePotentialDuplicates instead.
        if (pushToNavigationStack && !isChangingConfigurations())
        {
            NavigationFactory.getInstance().pushNavigationStack(getIntent());
        }
        else
        {
            NavigationFactory.getInstance().removePotentialDuplicates(getIntent());
        }

        isActivityPaused = true;

        if (isExceptionReceiverSet)
        {
            unregisterReceiver(exceptionReceiver);
        }
        isExceptionReceiverSet = false;
    }

    @Override
    public boolean onSearchRequested()
    {
        // Opens search only for logged-in users and never from the search screen itself. Returning
        // false declines the request.
        if (!(this instanceof SearchFragmentActivity) && UserSession.getInstance().isLoggedIn())
        {
            NavigationFactory.getInstance().showSearch(this);
            return true;
        }

        return false;
    }

    private void tryToShowHifiUpgradedDialog()
    {
        if (SecurePreferences.getInstance().getBoolean("show_hifi_upgraded_dialog", false) &&
                !(this instanceof LoginFragmentActivity))
        {
            // The flag is removed before showing, so only the first non-login screen that resumes
            // or receives the broadcast shows the dialog.
            SecurePreferences.getInstance().remove("show_hifi_upgraded_dialog").apply();
            DialogFactory.getInstance().showHiFiUpgradedDialog(getApplicationContext(), getSupportFragmentManager());
        }
    }

    /**
     * Example: with nothing stored, the last-shown time is epoch 0 and the count is 0, so the
     * first resume shows the dialog and stores count 1. If it was shown at 10:00, a resume at
     * 10:30 is before 11:00 and shows nothing, while a resume at 11:05 shows it and stores count
     * 2. After the third showing, only a resume more than 5 days later shows it, and each such
     * showing restarts the 5-day wait.
     */
    private void tryToShowConversionDialog()
    {
        if (!(this instanceof LoginFragmentActivity))
        {
            Date currentDate = new Date(System.currentTimeMillis());

            Date conversionDialogLastShown = new Date(SecurePreferences.getInstance().getLong("conversion_last_shown", 0));
            int conversionDialogNrOfTimesShown = SecurePreferences.getInstance().getInt("conversion_nr_of_times_shown", 0);

            Calendar cal = Calendar.getInstance();
            cal.setTime(conversionDialogLastShown);
            cal.add(Calendar.HOUR, CONVERSION_HOUR_INTERVAL);
            Date conversionDialogLastShown1Hour = cal.getTime();

            cal = Calendar.getInstance();
            cal.setTime(conversionDialogLastShown);
            cal.add(Calendar.DATE, CONVERSION_DAYS_INTERVAL);
            Date conversionDialogLastShown5Days = cal.getTime();

            boolean showDialog = false;
            if (conversionDialogNrOfTimesShown < CONVERSION_MAX_FIRST_DAY && currentDate.after(conversionDialogLastShown1Hour))
            {
                showDialog = true;
            }
            else if (currentDate.after(conversionDialogLastShown5Days))
            {
                showDialog = true;
            }

            if (showDialog)
            {
                // Time and count are saved before the dialog opens, so a quick second resume does
                // not show it again.
                SecurePreferences.getInstance().putLong("conversion_last_shown", currentDate.getTime()).apply();
                SecurePreferences.getInstance().putInt("conversion_nr_of_times_shown", conversionDialogNrOfTimesShown + 1).apply();
                DialogFactory.getInstance().showConversionToTidalDialog(this, getSupportFragmentManager());
            }
        }
    }

    @Override
    public void onHiFiUpgraded()
    {
        // HiFiUpgradedListener callback; opens the settings screen.
        NavigationFactory.getInstance().showSettings(this);
    }
}
