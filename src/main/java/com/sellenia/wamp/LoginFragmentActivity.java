/*
 * Runs the app's entry screen and decides where a user goes on launch. It combines the session's
 * app mode with a login action collected from the launching intent's URI, its extras and an
 * in-process install-referrer broadcast, then forwards logged-in users onward, shows welcome or
 * login fragments, or opens offline content. A looping background video plays on a TextureView,
 * scaled to the container once layout reports its size. Login and signup URLs are fetched
 * asynchronously by observers that write shared fields; showLogin and onShowSignup call themselves
 * again once a fetch completes. Callbacks from the authorization flow continue the same path, and
 * onDestroy cancels pending fetches and releases the player.
 */
package com.sellenia.wamp;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import com.sellenia.wamp.async.BaseObserver;
import com.sellenia.wamp.core.Config;
import com.sellenia.wamp.core.UserSession;
import com.sellenia.wamp.enums.AppMode;
import com.sellenia.wamp.enums.LoginAction;
import com.sellenia.wamp.enums.LoginKind;
import com.sellenia.wamp.factory.AuthorizationFactory;
import com.sellenia.wamp.factory.DialogFactory;
import com.sellenia.wamp.factory.FacebookFactory;
import com.sellenia.wamp.factory.MiscFactory;
import com.sellenia.wamp.factory.MusicFactory;
import com.sellenia.wamp.factory.NavigationFactory;
import com.sellenia.wamp.factory.TwitterFactory;
import com.sellenia.wamp.fragment.dialog.MessageDialog;
import com.sellenia.wamp.fragment.dialog.ProgressDialog;
import com.sellenia.wamp.fragment.dialog.PromptDialog;
import com.sellenia.wamp.fragment.login.LoginFragment;
import com.sellenia.wamp.fragment.login.WebLoginFragment;
import com.sellenia.wamp.fragment.login.WebSignupFragment;
import com.sellenia.wamp.fragment.login.WelcomeFragment;
import com.sellenia.wamp.interfaces.ILoginFragmentActivity;
import com.sellenia.wamp.interfaces.LoggedOutListener;
import com.sellenia.wamp.module.PropertiesModule;
import com.sellenia.wamp.rest.RestError;
import com.sellenia.wamp.service.LocalyticsService;
import com.sellenia.wamp.util.CredentialsUtil;
import com.sellenia.wamp.util.NetworkUtils;
import com.sellenia.wamp.util.SecurePreferences;
import com.sellenia.wamp.util.StringUtils;
import com.crashlytics.android.Crashlytics;
import com.facebook.AppEventsLogger;
import com.google.common.base.Charsets;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLDecoder;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class LoginFragmentActivity extends BaseFragmentActivity implements ILoginFragmentActivity
{
    /**
     * Action the in-process receiver reacts to; registration goes through LocalBroadcastManager,
     * so a sender must broadcast through that manager for it to arrive.
     */
    public static final String ACTION_INSTALL_REFERRER = "com.sellenia.wamp.action.INSTALL_REFERRER";

    private static final String VIDEO_FILE = "login.mp4";
    /**
     * Native frame size of the bundled video, used by scaleVideo to compute aspect ratios against
     * the container.
     */
    private static final float VIDEO_WIDTH = 960;
    private static final float VIDEO_HEIGHT = 540;

    /**
     * Saved-state key that stops a recreated activity from deciding the entry mode a second time.
     */
    private static final String IS_INITIALIZED_KEY = "is_initialized";

    /**
     * Overwritten in sequence during onCreate: INVALID_SESSION when old login data exists,
     * DATA_SCHEME from a recognised URI, LOGIN_FROM_INTENT_WITH_TOKEN for an activate URI, and
     * finally any value from the extras, which wins over all earlier ones.
     */
    private LoginAction mLoginAction = LoginAction.STANDARD;
    private LoginKind mLoginKind = LoginKind.SHOW_LOGIN;
    /**
     * Launch URI normalised to the custom scheme; a host of "activate" marks a token login, with
     * the token taken from the last path segment.
     */
    private Uri mIntentData;
    private String mLoginUrl;
    private String mSignupUrl;
    /**
     * A set flag with a null URL means the fetch finished without a URL, which is different from
     * "not fetched yet"; showLogin and onShowSignup branch on both values.
     */
    private boolean mIsLoginUrlSet;
    private boolean mIsSignupUrlSet;
    /**
     * Progress dialog shown while a URL fetch is pending; showLogin, showUrl and
     * handleUrlNetworkError dismiss it.
     */
    private ProgressDialog mInitializingProgress;
    /**
     * Decoded referrer query string, later appended to the signup URL by getUrlWithReferrer.
     */
    private String mReferrer;
    /**
     * Held so onDestroy can cancel the request; each new fetch replaces the stored reference.
     */
    private Subscription mLoginUrlSubscription;
    private Subscription mSignupUrlSubscription;
    private FrameLayout mContainer;
    private TextureView mTextureView;
    private MediaPlayer mMediaPlayer;
    private boolean mIsInitialized;

    /**
     * Container size in pixels, zero until the first global layout pass; scaleVideo does nothing
     * while either value is zero.
     */
    private int mRequestedWidth = 0;
    private int mRequestedHeight = 0;

    private BroadcastReceiver mInstallReferrerReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (action == null || !action.equals(ACTION_INSTALL_REFERRER))
            {
                return;
            }
            try
            {
                String referrer = intent.getStringExtra("referrer");
                // The extra arrives URL-encoded; for example "activate%2FXYZ" decodes to
                // "activate/XYZ", which after the scheme prefix parses with host "activate" and
                // last path segment "XYZ".
                mReferrer = URLDecoder.decode(referrer, Charsets.UTF_8.name());
                mIntentData = Uri.parse("wimp://" + mReferrer);

                // Only an activate referrer re-runs the entry decision; any other referrer is just
                // kept for the signup URL.
                if (checkForActivateToken())
                {
                    decideEntryMode();
                }
            }
            catch (UnsupportedEncodingException e)
            {
                e.printStackTrace();
            }
        }
    };

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);

        // Reset so the action, kind and URI from the previous intent cannot carry over; unlike
        // onCreate, extras are not read again here, so only the new URI can set the action.
        mLoginAction = LoginAction.STANDARD;
        mLoginKind = LoginKind.SHOW_LOGIN;
        mIntentData = null;

        initIntentData(intent);

        // The entry mode is decided again only for an activate token; other new URIs just update
        // the fields.
        if (checkForActivateToken())
        {
            decideEntryMode();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // initialize broadcastreceiver
        initBroadcastReceiver();

        // if signup app is intalled, but the first-time signup hasn't been registered yet
        if (!SecurePreferences.getInstance().getBoolean("wimp_signup_registered", false) && isSignupAppInstalled())
        {
            // open the signup app only if it's enabled
            Bundle extras = getIntent().getExtras();
            // This extra marks a launch coming back from the signup app; recording it makes later
            // launches skip the redirect.
            if (extras != null && extras.containsKey("wimp_signup_registered"))
            {
                SecurePreferences.getInstance()
                        .putBoolean("wimp_signup_registered", true)
                        .apply();
            }
            else if (isSignupAppEnabled())
            {
                // Returns before setContentView, so no layout, video or entry logic runs when
                // redirecting to the signup app.
                openSignupApp();

                return;
            }
        }

        setContentView(R.layout.login);

        // init video
        initVideo();

        // get the login kind
        mLoginKind = UserSession.getInstance().getLoginKind();

        // Stale login data leads handleLoggedOutAction to show the welcome screen and try
        // autoLogin with the stored credentials.
        if (UserSession.getInstance().isOldLoginDataPresent())
        {
            mLoginAction = LoginAction.INVALID_SESSION;
        }

        // on a config change we already have a dialog
        DialogFragment initializingProgress = (DialogFragment) getSupportFragmentManager().findFragmentByTag("progressDialog");

        // get intent data
        initIntentData(getIntent());

        // check for activate token
        checkForActivateToken();

        // get intent extras
        initIntentExtras();

        pushToNavigationStack = false;

        // A dialog already found under this tag means the activity was recreated during a pending
        // fetch, so the entry mode is not decided again.
        if (initializingProgress == null)
        {
            if (savedInstanceState != null)
            {
                // Restored so a configuration change does not repeat decideEntryMode and its
                // navigation or finish calls.
                mIsInitialized = savedInstanceState.getBoolean(IS_INITIALIZED_KEY);
            }

            if (!mIsInitialized)
            {
                decideEntryMode();
                mIsInitialized = true;
            }
        }
    }

    private void initVideo()
    {
        mContainer = (FrameLayout) findViewById(R.id.activityContainer);
        mTextureView = (TextureView) findViewById(R.id.textureView);
        mTextureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener()
        {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height)
            {
                // Wraps the texture so MediaPlayer can render into the TextureView.
                Surface texSurface = new Surface(surface);
                try
                {
                    // Scales with whatever size is known so far; before the first layout pass this
                    // does nothing.
                    scaleVideo();

                    AssetFileDescriptor afd = getAssets().openFd(VIDEO_FILE);
                    mMediaPlayer = new MediaPlayer();
                    // Assets are read through an offset and length within the package file; the
                    // descriptor can be closed once the player has its data source.
                    mMediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                    afd.close();
                    mMediaPlayer.setLooping(true);
                    mMediaPlayer.setSurface(texSurface);

                    mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
                    {
                        @Override
                        public void onPrepared(MediaPlayer mp)
                        {
                            mMediaPlayer.start();
                        }
                    });

                    // Preparation runs asynchronously; playback starts only in onPrepared, so the
                    // UI thread is not blocked.
                    mMediaPlayer.prepareAsync();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
                finally
                {
                    texSurface.release();
                }
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {}

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surface)
            {
                // Returning true lets the TextureView release the SurfaceTexture itself after the
                // player is gone.
                if (mMediaPlayer != null)
                {
                    mMediaPlayer.release();
                    mMediaPlayer = null;
                }
                return true;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surface) {}
        });

        if (mContainer != null && mContainer.getViewTreeObserver() != null)
        {
            mContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
            {
                @Override
                public void onGlobalLayout()
                {
                    // Removed on the first call, so the container size is read once; later
                    // rescaling in onResume reuses the stored size.
                    mContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    mRequestedHeight = mContainer.getHeight();
                    mRequestedWidth = mContainer.getWidth();
                    scaleVideo();
                }
            });
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        scaleVideo();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Both social SDK wrappers get every result so their login flows can finish when control
        // returns to this activity.
        FacebookFactory.getInstance().onActivityResult(this, requestCode, resultCode, data);
        TwitterFactory.getInstance().onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected boolean shouldHideGlobalSearch()
    {
        return true;
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // Unregistered unconditionally because onCreate registers the receiver before any early
        // return.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mInstallReferrerReceiver);

        if (mMediaPlayer != null)
        {
            mMediaPlayer.stop();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }

        // unsubscribe from the pending login url request
        if (mLoginUrlSubscription != null && !mLoginUrlSubscription.isUnsubscribed())
        {
            mLoginUrlSubscription.unsubscribe();
        }

        // unsubscribe from the pending signup url request
        if (mSignupUrlSubscription != null && !mSignupUrlSubscription.isUnsubscribed())
        {
            mSignupUrlSubscription.unsubscribe();
        }
    }

    @Override
    public void onBackPressed()
    {
        // we handle backpressed ourself
        // super method will call popBackStack on the FragmentManager and the
        // code below will be executed after the fragment has been pop'ed

        // thus, it's important we call the superclass method *first*
        super.onBackPressed();

        // Read after the pop: if a login fragment is still tagged but no welcome fragment is, the
        // welcome screen is put back with slide-back animations and without a back-stack entry.
        LoginFragment loginFragment = (LoginFragment) getSupportFragmentManager().findFragmentByTag(LoginFragment.TAG);
        WelcomeFragment welcomeFragment = (WelcomeFragment) getSupportFragmentManager().findFragmentByTag(WelcomeFragment.TAG);

        if (loginFragment != null && welcomeFragment == null)
        {
            welcomeFragment = WelcomeFragment.newInstance();

            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right);
            fragmentTransaction.replace(R.id.fragmentContainer, welcomeFragment, WelcomeFragment.TAG);
            fragmentTransaction.commit();
        }
    }

    /**
     * getPackageInfo throws NameNotFoundException when the package is absent; any successful
     * lookup counts as installed.
     */
    private boolean isSignupAppInstalled()
    {
        boolean result = true;

        try
        {
            getPackageManager().getPackageInfo("com.sellenia.wamp.signup", PackageManager.GET_ACTIVITIES);
        }
        catch (PackageManager.NameNotFoundException e)
        {
            result = false;
        }

        return result;
    }

    private boolean isSignupAppEnabled()
    {
        boolean result = false;

        try
        {
            int state = getPackageManager().getComponentEnabledSetting(new ComponentName("com.sellenia.wamp.signup", "com.sellenia.wamp.signup.MainActivity"));
            // Both the DEFAULT and ENABLED states count as enabled; only an explicit DISABLED
            // state returns false.
            result = state != PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
        }
        catch (IllegalArgumentException ex)
        {
            // ignore this exception, because if we get it, the app isn't even installed
        }

        return result;
    }

    /**
     * Explicit MAIN intent to the signup app's activity; this activity finishes only after
     * startActivity succeeds, and a failure is only logged to Crashlytics.
     */
    private void openSignupApp()
    {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.setComponent(new ComponentName("com.sellenia.wamp.signup", "com.sellenia.wamp.signup.MainActivity"));

        try
        {
            startActivity(intent);

            finish();
        }
        catch (ActivityNotFoundException e)
        {
            if (e.getStackTrace() != null && e.getStackTrace()[1] != null)
            {
                // Uses the class name of the caller's stack frame as the log tag.
                Crashlytics.log(Log.WARN, e.getStackTrace()[1].getClassName(), "Exception caught while trying to open signup app");
            }
            Crashlytics.logException(e);
        }
    }

    private void initBroadcastReceiver()
    {
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_INSTALL_REFERRER);

        // Local registration, so only broadcasts sent inside this process through the same manager
        // reach the receiver.
        LocalBroadcastManager.getInstance(this).registerReceiver(mInstallReferrerReceiver, filter);
    }

    /**
     * URIs in the custom scheme are kept as they are, URIs under the configured base URL are
     * converted, and all others leave both the URI and the action unchanged.
     */
    private void initIntentData(Intent intent)
    {
        // parse our starting uri and store it
        Uri data = intent != null ? intent.getData() : null;
        if (data == null)
        {
            return;
        }

        if (data.getScheme() != null && data.getScheme().equals("wimp"))
        {
            // wimp:// scheme
            mIntentData = data;
            mLoginAction = LoginAction.DATA_SCHEME;
        }
        else if (Config.startsWithBaseUrl(data.toString()))
        {
            // https:// uri
            mIntentData = convertIntentData(data);
            mLoginAction = LoginAction.DATA_SCHEME;
        }
    }

    private Uri convertIntentData(Uri inData)
    {
        // we take the full path (path + query)
        String result = "wimp:/" + inData.getPath() + (inData.getQuery() != null ? "?" + inData.getQuery() : "");
        return Uri.parse(result);
    }

    private boolean checkForActivateToken()
    {
        if (mIntentData == null ||
                mIntentData.getHost() == null ||
                !mIntentData.getHost().equals("activate"))
        {
            return false;
        }

        // Side effect callers rely on: the action changes here, and the boolean only tells them
        // whether to decide the entry mode again.
        mLoginAction = LoginAction.LOGIN_FROM_INTENT_WITH_TOKEN;

        return true;
    }

    private void initIntentExtras()
    {
        Bundle extras = getIntent().getExtras();

        if (extras != null)
        {
            if (extras.containsKey("login_action"))
            {
                // An explicit serialized action overrides anything set earlier; the plain "login"
                // key is checked only when it is absent.
                mLoginAction = (LoginAction) extras.getSerializable("login_action");
            }
            else if (extras.containsKey("login"))
            {
                mLoginAction = LoginAction.LOGIN_FROM_INTENT;
            }
        }
    }

    private void decideEntryMode()
    {
        // if we have an intent with another token while already logged in, log out first
        if (mLoginAction == LoginAction.LOGIN_FROM_INTENT_WITH_TOKEN &&
                UserSession.getInstance().getAppMode() == AppMode.LOGGED_IN)
        {
            // A token arriving for a logged-in user first logs out, then continues on the
            // logged-out path, so the token login starts from an empty session.
            MiscFactory.getInstance().logOut(null, getSupportFragmentManager(), new LoggedOutListener()
            {
                @Override
                public void onLoggedOut()
                {
                    handleLoggedOutAction();
                }
            });
        }
        else
        {
            // No default branch: an app mode not listed here leaves the screen unchanged.
            switch (UserSession.getInstance().getAppMode())
            {
                case LOGGED_IN:
                    handleLoggedInAction();
                    break;
                case LOGGED_OUT:
                    handleLoggedOutAction();
                    break;
                case OFFLINE:
                    handleOfflineAction();
                    break;
            }
        }
    }

    private void handleLoggedInAction()
    {
        // The stored flag makes the first-login analytics event fire once per install, whichever
        // action led here.
        if (!SecurePreferences.getInstance().getBoolean("first_time_login", false))
        {
            // send fb "firstLogin" events for different subscription types
            sendFirstTimeLoginEventToFacebook();

            // do it only once
            SecurePreferences.getInstance()
                    .putBoolean("first_time_login", true)
                    .apply();
        }

        // we're logged in, thus send the user
        // to either the onboarding, homescreen or nowplaying
        switch (mLoginAction)
        {
            case DATA_SCHEME:
                // The stored URI is passed on so navigation can open the linked content directly.
                NavigationFactory.getInstance().handleDataScheme(mIntentData, this);
                break;
            case STANDARD:
            case LOGIN_FROM_INTENT:
            case LOGIN_FROM_INTENT_WITH_TOKEN:
            case INVALID_SESSION:
                if(SecurePreferences.getInstance().getBoolean("onboarding_shown_key", false))
                {
                    NavigationFactory.getInstance().showLastOrHome(this);
                }
                else
                {
                    NavigationFactory.getInstance().showOnboarding(this);
                }
                break;
            case WIDGET:
                // A launch from the widget goes to now-playing only while a track is loaded;
                // otherwise it behaves like a normal start.
                if (MusicFactory.getAudioPlayer().getCurrentTrack() != null)
                {
                    NavigationFactory.getInstance().showNowPlaying(this);
                }
                else
                {
                    NavigationFactory.getInstance().showLastOrHome(this);
                }
                break;
            case OFFLINE_EXPIRED:
                // start playback
                MusicFactory.getAudioPlayer().play();

                // show nowplaying
                NavigationFactory.getInstance().showNowPlaying(this);
                break;
        }

        // Runs after every branch, so a logged-in user never stays on this screen.
        finish();
    }

    private void sendFirstTimeLoginEventToFacebook()
    {
        String subscriptionType = UserSession.getInstance().getUserSubscription().getSubscription().getType();

        // The event name joins the prefix and the subscription type; for example a type "PREMIUM"
        // logs "firstLoginPREMIUM".
        AppEventsLogger.newLogger(this, "YOUR_FACEBOOK_APP_ID").logEvent("firstLogin" + subscriptionType);
    }

    private void handleLoggedOutAction()
    {
        // prefetch the urls
        mLoginUrlSubscription = PropertiesModule.getInstance().getLoginUrl()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new LoginUrlObserver());

        mSignupUrlSubscription = PropertiesModule.getInstance().getSignupUrl()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SignupUrlObserver());

        switch (mLoginAction)
        {
            case LOGIN_FROM_INTENT:
                showLogin(LoginKind.AUTO_LOGIN_INTENT);
                break;
            case LOGIN_FROM_INTENT_WITH_TOKEN:
                // For "activate/XYZ" the last segment "XYZ" is stored as the "token" extra before
                // the login fragment is shown; without a segment the welcome screen appears
                // instead.
                if (mIntentData != null && mIntentData.getLastPathSegment() != null)
                {
                    getIntent().putExtra("token", mIntentData.getLastPathSegment());
                    showLogin(LoginKind.AUTO_LOGIN_INTENT_TOKEN);
                }
                else
                {
                    showWelcome();
                }
                break;
            case INVALID_SESSION:
                // The welcome screen is shown first, so it stays visible if autoLogin finds no
                // usable credentials or the login fails.
                showWelcome();
                autoLogin();
                break;
            default:
                showWelcome();
                break;
        }
    }

    private void handleOfflineAction()
    {
        // Only the branches that navigate away finish the activity; INVALID_SESSION has no case
        // here, so nothing happens for it.
        switch (mLoginAction)
        {
            case STANDARD:
            case LOGIN_FROM_INTENT:
            case LOGIN_FROM_INTENT_WITH_TOKEN:
                NavigationFactory.getInstance().showOfflineContent(this);
                finish();
                break;
            case WIDGET:
                if (MusicFactory.getAudioPlayer().getCurrentTrack() != null)
                {
                    NavigationFactory.getInstance().showNowPlaying(this);
                }
                else
                {
                    NavigationFactory.getInstance().showOfflineContent(this);
                }
                finish();
                break;
            case DATA_SCHEME:
                // Returns false when the URI cannot be served offline, in which case the login
                // screen is shown instead.
                if (!NavigationFactory.getInstance().handleDataSchemeOffline(mIntentData, this))
                {
                    // offline is not accessible from here, just log in again
                    showLogin(mLoginKind);
                }
                break;
            case OFFLINE_EXPIRED:
                // subscription was valid at some point, but is expired
                // show the login screen
                showLogin(mLoginKind);
                break;
        }
    }

    @Override
    public void onLoginWithToken(String token)
    {
        AuthorizationFactory.getInstance().loginWithTokenAsync(token, getSupportFragmentManager(), this);
    }

    private void autoLogin()
    {
        // Chooses which stored credentials to read from the saved login kind; each async login is
        // given this activity, so the result comes back through onLoggedIn or
        // onInvalidSubscription.
        switch (UserSession.getInstance().getLoginKind())
        {
            case AUTO_LOGIN_FACEBOOK:
                String facebookToken = CredentialsUtil.get("facebook_session_access_token");
                AuthorizationFactory.getInstance().loginWithFacebookAsync(facebookToken, getSupportFragmentManager(), this);
                break;
            case AUTO_LOGIN_SPID:
                String spidToken = CredentialsUtil.get("spid_access_token");
                String spidUserId = CredentialsUtil.get("spid_user_id");
                AuthorizationFactory.getInstance().loginWithSpidTokenAsync(spidToken, spidUserId, getSupportFragmentManager(), this);
                break;
            case AUTO_LOGIN_TOKEN:
                String token = CredentialsUtil.get("token");
                AuthorizationFactory.getInstance().loginWithTokenAsync(token, getSupportFragmentManager(), this);
                break;
            case AUTO_LOGIN_TWITTER:
                String twitterToken = CredentialsUtil.get("twitter_token");
                String twitterSecret = CredentialsUtil.get("twitter_secret");
                AuthorizationFactory.getInstance().loginWithTwitterAsync(twitterToken, twitterSecret, getSupportFragmentManager(), this);
                break;
            case AUTO_LOGIN_USERNAME:
                String username = CredentialsUtil.get("username");
                String password = CredentialsUtil.get("password");
                AuthorizationFactory.getInstance().loginWithUsernameAsync(username, password, getSupportFragmentManager(), this);
                break;
            default:
                showWelcome();
                break;
        }
    }

    private void showLogin(LoginKind loginKind)
    {
        // find the fragment in the stack
        LoginFragment loginFragment = (LoginFragment) getSupportFragmentManager().findFragmentByTag(LoginFragment.TAG);
        // An existing fragment is reused and told to re-evaluate its kind, which avoids stacking a
        // second login fragment.
        if (loginFragment != null)
        {
            // if the fragment was found, set the login kind
            loginFragment.setLoginKind(loginKind);

            // now let the fragment decide which login kind to use (at runtime)
            loginFragment.decideLoginKind();
        }
        else
        {
            // if the fragment wasn't found, we need to initialize it
            loginFragment = LoginFragment.newInstance(loginKind);

            // and show it
            showLogin(loginFragment);
        }
    }

    /**
     * Two passes: while the login URL is not yet known, the first call starts a progress dialog
     * and a fetch whose onCompleted calls this method again, and the second pass, with the flag
     * now set, shows the fragment.
     */
    private void showLogin(LoginFragment loginFragment)
    {
        if (!mIsLoginUrlSet)
        {
            // start the progress
            mInitializingProgress = (ProgressDialog) DialogFactory.getInstance().showProgressDialog(getSupportFragmentManager(), R.string.initializing_progress_title);

            // prefetch the urls
            mLoginUrlSubscription = PropertiesModule.getInstance().getLoginUrl()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new LoginUrlObserver()
                    {
                        @Override
                        public void onCompleted()
                        {
                            super.onCompleted();
                            showLogin(loginFragment);
                        }

                        @Override
                        public void onError(RestError e)
                        {
                            super.onError(e);
                            // A 404 with a not-found substatus is already turned into a null-URL
                            // success by LoginUrlObserver, so only other errors reach the network
                            // error handling.
                            if (!errorHandled)
                            {
                                handleUrlNetworkError(e);
                            }
                        }
                    });
        }
        else
        {
            // The dialog is dismissed only while it is resumed, because a dialog outside that
            // state may not accept a dismiss.
            if (mInitializingProgress != null && mInitializingProgress.isResumed())
            {
                // dismiss the progress
                mInitializingProgress.dismiss();
            }

            // show the fragment
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();

            // Slide animations are skipped on tablets.
            if (!MiscFactory.getInstance().isTablet())
            {
                fragmentTransaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
            }

            // A null or blank URL shows the native login fragment; any other value shows the web
            // login with that URL, and the passed fragment is then unused.
            if (mLoginUrl == null || mLoginUrl.trim().equals("")) // Is there a login url? If not, load the default
            {
                fragmentTransaction.addToBackStack(null).replace(R.id.fragmentContainer, loginFragment, LoginFragment.TAG);
            }
            else // Else, load the WebLoginFragment with the received login url
            {
                fragmentTransaction.addToBackStack(null).replace(R.id.fragmentContainer, WebLoginFragment.newInstance(mLoginUrl), WebLoginFragment.TAG);
            }
            // Allows state loss because this can run from an async callback after the activity
            // state has been saved.
            fragmentTransaction.commitAllowingStateLoss();
        }
    }

    private void showWelcome()
    {
        WelcomeFragment welcomeFragment = (WelcomeFragment) getSupportFragmentManager().findFragmentByTag(WelcomeFragment.TAG);
        if (welcomeFragment == null)
        {
            welcomeFragment = WelcomeFragment.newInstance();
        }

        // fade the welcome fragment in
        getSupportFragmentManager()
                .beginTransaction()
                .setCustomAnimations(R.anim.fade_in, R.anim.fade_out)
                .replace(R.id.fragmentContainer, welcomeFragment, WelcomeFragment.TAG)
                .commit();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Saved so onCreate can skip decideEntryMode after recreation.
        outState.putBoolean(IS_INITIALIZED_KEY, mIsInitialized);
    }

    @Override
    public void onInvalidSubscription()
    {
        String token = CredentialsUtil.get("token");
        String title = App.getInstance().getString(R.string.login_failed);

        // Without a stored token the user only sees an informational message; with a token they
        // are asked whether to open the offerings page, which uses that token.
        if (token == null || token.isEmpty())
        {
            String message = StringUtils.format(R.string.login_response_no_valid_subscription_web_start_message_format, StringUtils.getString(R.string.app_name));

            // show an information dialog
            new MessageDialog.Builder(this)
                    .setTitle(title)
                    .setMessage(message)
                    .show(getSupportFragmentManager());
        }
        else
        {
            String message = StringUtils.format(R.string.login_response_no_valid_subscription_update_prompt_format, StringUtils.getString(R.string.app_name));

            DialogFactory.getInstance().showPromptDialog(
                    getSupportFragmentManager(),
                    title,
                    message,
                    getString(R.string.yes),
                    getString(R.string.no),
                    new PromptDialog.PromptDialogListener()
                    {
                        @Override
                        public void positiveClick()
                        {
                            showOfferings();
                        }

                        @Override
                        public void negativeClick()
                        {
                            // do nothing, just close the dialog
                        }
                    });
        }
    }

    @Override
    public void onLoggedIn()
    {
        // register event
        LocalyticsService.getInstance().sendEventLogin();

        // handle action
        handleLoggedInAction();
    }

    @Override
    public void onShowLogin()
    {
        showLogin(LoginKind.SHOW_LOGIN);
    }

    @Override
    public void onShowSignup()
    {
        // Four cases: no network shows a message; a finished fetch without a URL only dismisses
        // the progress, because handleUrlNetworkError ignores null; a fetched URL opens with the
        // referrer appended; otherwise a fetch starts and this method runs again when it
        // completes.
        if (!NetworkUtils.isConnected())
        {
            // show an information dialog
            new MessageDialog.Builder(this)
                    .setTitle(R.string.network_error_title)
                    .setMessage(R.string.network_error)
                    .show(getSupportFragmentManager());
        }
        else if (mIsSignupUrlSet && mSignupUrl == null)
        {
            // no signup url available, just stop the progress
            handleUrlNetworkError(null);
        }
        else if (mIsSignupUrlSet)
        {
            String signupUrl = getUrlWithReferrer(mSignupUrl, mReferrer);
            showUrl(signupUrl);
        }
        else
        {
            // start the progress
            mInitializingProgress = (ProgressDialog) DialogFactory.getInstance().showProgressDialog(getSupportFragmentManager(), R.string.initializing_progress_title);

            // prefetch the urls
            mSignupUrlSubscription = PropertiesModule.getInstance().getSignupUrl()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new SignupUrlObserver()
                    {
                        @Override
                        public void onCompleted()
                        {
                            super.onCompleted();
                            onShowSignup();
                        }

                        @Override
                        public void onError(RestError e)
                        {
                            super.onError(e);
                            if (!errorHandled)
                            {
                                handleUrlNetworkError(e);
                            }
                        }
                    });
        }
    }

    private String getUrlWithReferrer(String urlString, String referrerString)
    {
        Uri url = Uri.parse(urlString);

        // if we have a referrer, we need to add it to the url as well
        if (referrerString != null && !referrerString.isEmpty())
        {
            // get the referrer as a uri
            Uri referrer = Uri.parse("?" + referrerString);

            // create a uri builder from our base url
            Uri.Builder builder = url.buildUpon();

            // copy all parameters from the referrer to the base url
            for (String queryName : referrer.getQueryParameterNames())
            {
                if (queryName != null)
                {
                    String queryValue = referrer.getQueryParameter(queryName);
                    if (queryValue != null)
                    {
                        builder.appendQueryParameter(queryName, queryValue);
                    }
                }
            }

            // create the modified url
            url = builder.build();
        }

        return url.toString();
    }

    private void showOfferings()
    {
        String token = CredentialsUtil.get("token");
        // The offerings URL is built for the stored token; an empty or null result opens nothing,
        // and errors dismiss any progress and report network problems.
        PropertiesModule.getInstance().getOfferingsUrl(token)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BaseObserver<String>(){
                    @Override
                    public void onError(RestError e) {
                        super.onError(e);
                        handleUrlNetworkError(e);
                    }

                    @Override
                    public void onNext(String url) {
                        if (url != null && !url.isEmpty()) {
                            showUrl(url);
                        }
                    }
                });
    }

    private class LoginUrlObserver extends BaseObserver<String>
    {
        /**
         * Set when the error was turned into a success, so subclasses overriding onError can skip
         * their own error handling.
         */
        protected boolean errorHandled;

        @Override
        public void onError(RestError e)
        {
            super.onError(e);

            // A 404 with the not-found substatus means no login URL is configured; calling
            // onNext(null) and onCompleted marks the URL as fetched and empty, so the native login
            // fragment is used.
            if (e.getStatus() == HttpURLConnection.HTTP_NOT_FOUND && e.getSubStatus() == RestError.SUB_STATUS_NOT_FOUND)
            {
                // mark error as handled
                errorHandled = true;

                // call onnext and oncompleted to mimic a succesful response without a url, even
                // though we just got a 404, which normally stops further propogation.
                onNext(null);
                onCompleted();
            }
        }

        @Override
        public void onNext(String url)
        {
            // store the received url
            mLoginUrl = url;

            // mark the url as set
            mIsLoginUrlSet = true;
        }
    }

    private class SignupUrlObserver extends BaseObserver<String>
    {
        protected boolean errorHandled;

        @Override
        public void onError(RestError e)
        {
            super.onError(e);

            // Same handling as for the login URL: a missing signup URL becomes a completed fetch
            // with a null URL, which onShowSignup treats as "no signup available".
            if (e.getStatus() == HttpURLConnection.HTTP_NOT_FOUND && e.getSubStatus() == RestError.SUB_STATUS_NOT_FOUND)
            {
                // mark error as handled
                errorHandled = true;

                // call onnext and oncompleted to mimic a succesful response without a url, even
                // though we just got a 404, which normally stops further propogation.
                onNext(null);
                onCompleted();
            }
        }

        @Override
        public void onNext(String url)
        {
            // store the received url
            mSignupUrl = url;

            // mark the url as set
            mIsSignupUrlSet = true;
        }
    }

    /**
     * An existing WebSignupFragment is reused as is, in which case the url passed here is not
     * applied to it.
     */
    private void showUrl(String url)
    {
        if (!NetworkUtils.isConnected())
        {
            // show an information dialog
            new MessageDialog.Builder(this)
                .setTitle(R.string.network_error_title)
                .setMessage(R.string.network_error)
                .show(getSupportFragmentManager());
        }
        else
        {
            // stop the progress
            if (mInitializingProgress != null)
            {
                mInitializingProgress.dismiss();
            }

            // reuse an existing fragment, if found in the fragment manager
            WebSignupFragment signupFragment = (WebSignupFragment) getSupportFragmentManager().findFragmentByTag(WebSignupFragment.TAG);
            if (signupFragment == null)
            {
                signupFragment = WebSignupFragment.newInstance(url);
            }

            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();

            if (!MiscFactory.getInstance().isTablet())
            {
                // Animation directions mirror those of showLogin.
                fragmentTransaction.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right, R.anim.slide_in_right, R.anim.slide_out_left);
            }

            fragmentTransaction.addToBackStack(null).replace(R.id.fragmentContainer, signupFragment, WebSignupFragment.TAG).commit();
        }
    }

    /**
     * With the view sized to the container, TextureView stretches the video to fill it; scaling
     * the narrower axis by the ratio of ratios restores 16:9 and crops the overflow. For example,
     * 1080x1920 gives ratios 1.125 and 3.556, so scaleX is 3.16 and the video shows at 3413x1920.
     */
    private void scaleVideo()
    {
        if (mRequestedWidth > 0 && mRequestedHeight > 0)
        {
            // determine the scale factor to be applied
            float scaleX = 1f;
            float scaleY = 1f;

            // get our required width and height as an aspect ratio (widht/height)
            float widthRatio = mRequestedWidth / VIDEO_WIDTH;
            float heightRatio = mRequestedHeight / VIDEO_HEIGHT;

            // base the scale factor on the smallest needed factor
            if (widthRatio > heightRatio)
            {
                // For example, 1920x1000 gives ratios 2.0 and 1.852, so scaleY is 1.08 and the
                // video shows at 1920x1080, cropped vertically.
                scaleY = widthRatio / heightRatio;
            }
            else
            {
                scaleX = heightRatio / widthRatio;
            }

            // center the textureview
            int pivotPointX = mRequestedWidth / 2;
            int pivotPointY = mRequestedHeight / 2;

            // apply the matrix
            Matrix matrix = new Matrix();
            matrix.setScale(scaleX, scaleY, pivotPointX, pivotPointY);
            mTextureView.setTransform(matrix);
        }
    }

    /**
     * A null or non-network error only dismisses the progress; only a network error also shows a
     * message.
     */
    private void handleUrlNetworkError(RestError e)
    {
        // stop the progress
        if (mInitializingProgress != null)
        {
            mInitializingProgress.dismiss();
        }

        // if we have a network error, let the user know
        if (e != null && e.isNetworkError())
        {
            // show an information dialog
            new MessageDialog.Builder(this)
                    .setTitle(R.string.network_error_title)
                    .setMessage(R.string.network_error)
                    .show(getSupportFragmentManager());
        }
    }
}
