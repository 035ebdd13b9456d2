/*
 * Login screen that offers username/password login plus Facebook, Twitter and Spid sign-in, and
 * can start one of these automatically according to a LoginKind. Once the views are bound,
 * onActivityCreated fills the form and resolves a country code, either from saved state or by
 * subscribing to CountryModule. The country observer then adjusts the buttons and calls
 * decideLoginKind, which either starts an automatic path or just shows the form. Every login path
 * ends in an AuthorizationFactory call that receives the fragment manager and the hosting activity
 * as the listener. Facebook results arrive through mStatusCallback, which is registered only
 * between onStart and onStop.
 */
package com.sellenia.wamp.fragment.login;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.sellenia.wamp.R;
import com.sellenia.wamp.async.BaseObserver;
import com.sellenia.wamp.enums.Country;
import com.sellenia.wamp.enums.LoginKind;
import com.sellenia.wamp.facebook.FacebookLogoutListener;
import com.sellenia.wamp.factory.AuthorizationFactory;
import com.sellenia.wamp.factory.DialogFactory;
import com.sellenia.wamp.factory.FacebookFactory;
import com.sellenia.wamp.factory.GoogleAnalyticsFactory;
import com.sellenia.wamp.factory.MusicFactory;
import com.sellenia.wamp.factory.OAuthFactory;
import com.sellenia.wamp.factory.TwitterFactory;
import com.sellenia.wamp.fragment.BaseFragment;
import com.sellenia.wamp.fragment.dialog.MessageDialog;
import com.sellenia.wamp.interfaces.ILoginFragmentActivity;
import com.sellenia.wamp.module.CountryModule;
import com.sellenia.wamp.service.LocalyticsService;
import com.sellenia.wamp.util.CredentialsUtil;
import com.sellenia.wamp.util.NetworkUtils;
import com.facebook.Session;
import com.facebook.SessionState;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class LoginFragment extends BaseFragment {

    public static final String TAG = LoginFragment.class.getSimpleName();

    /**
     * Bundle keys: ARG_COUNTRY_CODE is used in the saved instance state, and the other two in the
     * fragment arguments.
     */
    private static final String ARG_LOGIN_KIND = "login_kind";
    private static final String ARG_TOKEN = "token";
    private static final String ARG_COUNTRY_CODE = "country_code";

    @InjectView(R.id.facebookLoginButton)
    protected Button mFacebookLoginButton;

    @InjectView(R.id.twitterLoginButton)
    protected Button mTwitterLoginButton;

    @InjectView(R.id.spidLoginButton)
    protected Button mSpidLoginButton;

    /**
     * Username field that suggests the email addresses of device accounts, filled in by initView.
     */
    @InjectView(R.id.username)
    protected AutoCompleteTextView mUsernameView;

    @InjectView(R.id.password)
    protected EditText mPasswordView;

    @InjectView(R.id.loginButton)
    protected Button mLoginButton;

    @InjectView(R.id.forgottenPassword)
    protected TextView mForgottenPasswordView;

    @InjectView(R.id.facebookLoginButtonSmall)
    protected TextView mFacebookLoginButtonSmall;

    @InjectView(R.id.spidLoginButtonSmall)
    protected TextView mSpidLoginButtonSmall;

    /**
     * The hosting activity, cast in onAttach; it is passed to every AuthorizationFactory login
     * call.
     */
    private ILoginFragmentActivity mListener;
    /**
     * Decides how the screen proceeds once the country is known; decideLoginKind treats null as
     * SHOW_LOGIN.
     */
    private LoginKind mLoginKind;
    private String mToken;
    /**
     * Country lookup subscription, unsubscribed in onDestroy; it stays null when the code came
     * from saved state.
     */
    private Subscription mSubscription;
    private String mCountryCode;
    /**
     * Set once the user taps a Facebook button and never reset in this class; together with
     * AUTO_LOGIN_FACEBOOK it lets onLoggedInToFacebook pass the token on.
     */
    private boolean mFacebookLoginButtonClicked;
    private InputMethodManager mInputMethodManager;

    /**
     * Runs on the main thread after the lookup, or is called directly from onActivityCreated.
     * initCountrySpecifics changes the bound views, and decideLoginKind comes last so the buttons
     * are laid out before any automatic login starts.
     */
    private BaseObserver<String> mCountryObserver = new BaseObserver<String>() {
        @Override
        public void onNext(String countryCode) {
            mCountryCode = countryCode;
            initCountrySpecifics();
            decideLoginKind();
        }
    };

    /**
     * Forwards only the OPENED state; other states and the exception argument are ignored.
     */
    private Session.StatusCallback mStatusCallback = new Session.StatusCallback() {
        @Override
        public void call(Session session, SessionState state, Exception exception) {
            if (state == SessionState.OPENED) {
                onLoggedInToFacebook(session.getAccessToken());
            }
        }
    };

    /**
     * Re-evaluates the login button after each edit of either field.
     */
    private TextWatcher mTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            decideLoginButtonState();
        }
    };

    /**
     * Stores only the kind, so mToken is read back as null for a fragment created this way.
     */
    public static LoginFragment newInstance(LoginKind loginKind) {
        LoginFragment fragment = new LoginFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_LOGIN_KIND, loginKind);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Adds the token, which is read back into mToken and used by the AUTO_LOGIN_TOKEN path.
     */
    public static LoginFragment newInstance(LoginKind loginKind, String token) {
        LoginFragment fragment = new LoginFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_LOGIN_KIND, loginKind);
        args.putString(ARG_TOKEN, token);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Throws a ClassCastException with a readable message if the host activity does not implement
     * ILoginFragmentActivity, because every login call needs that listener.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mListener = (ILoginFragmentActivity) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.getClass().getSimpleName()
                    + " must implement " + ILoginFragmentActivity.class.getSimpleName());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_login, container, false);
        // Fills the @InjectView fields and click handlers; everything below that touches views
        // depends on this having run.
        ButterKnife.inject(this, view);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mInputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

        // initView runs before the arguments are read; it loads stored credentials, which an
        // AUTO_LOGIN_INTENT may later overwrite.
        initView();

        // Restoring the country code avoids a second lookup after the fragment is recreated.
        if (savedInstanceState != null) {
            mCountryCode = savedInstanceState.getString(ARG_COUNTRY_CODE);
        }

        if (getArguments() != null) {
            mLoginKind = (LoginKind) getArguments().getSerializable(ARG_LOGIN_KIND);
            mToken = getArguments().getString(ARG_TOKEN);
        }

        // An empty code is treated like a missing one. For example, a first launch with no saved
        // state subscribes, while recreation with a saved "SE" runs the observer at once with
        // "SE".
        if (mCountryCode == null || mCountryCode.isEmpty()) {
            // The lookup runs on the io scheduler, and results are delivered on the main thread
            // because the observer changes views.
            mSubscription = CountryModule.getInstance().getCountry()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(mCountryObserver);
        } else {
            // we have the country, use it
            mCountryObserver.onNext(mCountryCode);
            mCountryObserver.onCompleted();
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        LocalyticsService.getInstance().setCurrentScreen("Login");

        // Facebook session changes reach this fragment only while it is started; a result that
        // arrives while it is stopped is not delivered here.
        FacebookFactory.getInstance().addCallback(mStatusCallback);
    }

    @Override
    public void onStop() {
        super.onStop();

        FacebookFactory.getInstance().removeCallback(mStatusCallback);
    }

    @Override
    public void onResume() {
        super.onResume();

        // When this screen comes back, closes a dialog tagged progressDialog if one exists and is
        // resumed.
        DialogFragment initializingProgress = (DialogFragment) getFragmentManager().findFragmentByTag("progressDialog");
        if (initializingProgress != null && initializingProgress.isResumed()) {
            initializingProgress.dismiss();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (mSubscription != null && !mSubscription.isUnsubscribed()) {
            mSubscription.unsubscribe();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Nothing is saved until the country is known.
        if (mCountryCode != null) {
            outState.putString(ARG_COUNTRY_CODE, mCountryCode);
        }
    }

    private void initView() {
        mPasswordView.setTransformationMethod(new PasswordTransformationMethod());

        // Prefills the fields from stored credentials. decideLoginButtonState runs right after
        // because the watcher is not attached yet and would miss these changes.
        mUsernameView.setText(CredentialsUtil.get("username"));
        mPasswordView.setText(CredentialsUtil.get("password"));

        decideLoginButtonState();

        mUsernameView.addTextChangedListener(mTextWatcher);
        mPasswordView.addTextChangedListener(mTextWatcher);

        // Get all emails from account list to current devices and put it into autocomplete list
        Set<String> emailSet = new HashSet<>();
        // Account names go into a set to drop duplicates; converting the set to a list gives no
        // particular order.
        Account[] accounts = AccountManager.get(getActivity()).getAccounts();
        for (Account account : accounts) {
            // Only account names that look like email addresses are offered as suggestions.
            if (Patterns.EMAIL_ADDRESS.matcher(account.name).matches()) {
                emailSet.add(account.name);
            }
        }

        mUsernameView.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_dropdown_item_1line,
                new ArrayList<>(emailSet)));

        mPasswordView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent event) {
                // res stays false for other keys and actions so they keep their normal behaviour.
                // Only key-down is handled, so the matching key-up does not trigger a second
                // login, and returning true consumes the key.
                boolean res = false;

                // Tab moves focus to the login button, enter starts the login
                if ((event.getAction() == KeyEvent.ACTION_DOWN)) {
                    if (keyCode == KeyEvent.KEYCODE_TAB) {
                        mLoginButton.requestFocus();
                        res = true;
                    } else if (keyCode == KeyEvent.KEYCODE_ENTER) {
                        // Perform action on key press
                        checkLogin();
                        res = true;
                    }
                }

                return res;
            }
        });
    }

    /**
     * Chooses the forgot-password help text and which sign-in option gets the large button. For
     * example, "SE" gives Swedish help, a large Spid button and a small Facebook one. "NO" gives
     * Norwegian help with the default layout, and any other code gives the generic help with the
     * default layout. Codes are compared with Country enum names, so case must match.
     */
    private void initCountrySpecifics() {
        int helpMessageResource = R.string.forgot_password_help;
        boolean spidEnabled = false;

        if (mCountryCode.equals(Country.NO.name())) {
            helpMessageResource = R.string.forgot_password_help_norwegian;
        }

        if (mCountryCode.equals(Country.SE.name())) {
            helpMessageResource = R.string.forgot_password_help_swedish;
            spidEnabled = true;
        }

        if (spidEnabled) {
            // Spid gets the large button, Facebook the small one
            mFacebookLoginButton.setVisibility(View.GONE);
            mSpidLoginButton.setVisibility(View.VISIBLE);

            mFacebookLoginButtonSmall.setVisibility(View.VISIBLE);
            mSpidLoginButtonSmall.setVisibility(View.GONE);
        } else {
            mFacebookLoginButton.setVisibility(View.VISIBLE);
            mSpidLoginButton.setVisibility(View.GONE);

            mFacebookLoginButtonSmall.setVisibility(View.GONE);
            mSpidLoginButtonSmall.setVisibility(View.VISIBLE);
        }

        // Twitter login is hidden for every country
        mTwitterLoginButton.setVisibility(View.GONE);

        // Copied to a final local so the anonymous listener can capture it.
        final int finalHelpMessageResource = helpMessageResource;
        mForgottenPasswordView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LocalyticsService.getInstance().addEventAttribute("Login", "Clicked", "Forgot Password");

                // Passes the current username text along with the chosen help message.
                DialogFactory.getInstance().showForgotPasswordDialog(getActivity().getSupportFragmentManager(),
                        finalHelpMessageResource, mUsernameView.getText());
            }
        });
    }

    /**
     * Enables the button only when both fields have text; whitespace counts, so "a" and " " enable
     * it. The null guard covers calls made while views are not bound, such as after reset.
     */
    private void decideLoginButtonState() {
        if (mUsernameView == null || mPasswordView == null || mLoginButton == null) {
            return;
        }

        boolean usernameIsEmpty = mUsernameView.getText().toString().isEmpty();
        boolean passwordIsEmpty = mPasswordView.getText().toString().isEmpty();

        boolean enabled = !(usernameIsEmpty || passwordIsEmpty);

        mLoginButton.setEnabled(enabled);
    }

    /**
     * Runs once the country is known and may start a login at once.
     */
    public void decideLoginKind() {
        Bundle extras = null;

        if (mLoginKind == null) {
            mLoginKind = LoginKind.SHOW_LOGIN;
        }

        if (getActivity() != null) {
            // Intent extras are read only in the two intent cases; without an activity they stay
            // null and those cases do nothing.
            extras = getActivity().getIntent().getExtras();
        }

        switch (mLoginKind) {
            case AUTO_LOGIN_FACEBOOK:
                checkFacebookLogin();
                break;
            case AUTO_LOGIN_INTENT:
                // The "login" key acts as a marker. Missing username or password extras default to
                // empty strings, and then no login starts, although the fields are still
                // overwritten.
                if (extras != null && extras.containsKey("login")) {
                    String username = extras.getString("username", "");
                    String password = extras.getString("password", "");

                    if (mUsernameView != null) {
                        mUsernameView.setText(username);
                    }
                    if (mPasswordView != null) {
                        mPasswordView.setText(password);
                    }

                    if (username != null && password != null && !username.equals("") && !password.equals("")) {
                        checkLogin();
                    }
                }
                break;
            case AUTO_LOGIN_INTENT_TOKEN:
                if (extras != null && extras.containsKey("token")) {
                    String token = extras.getString("token");
                    // A missing or empty token leaves the form shown without logging in.
                    if (token != null && !token.equals("")) {
                        checkLoginWithToken(token);
                    }
                }
                break;
            case AUTO_LOGIN_TOKEN:
                // mToken comes from the arguments and is not checked for null or empty here.
                checkLoginWithToken(mToken);
                break;
            case AUTO_LOGIN_USERNAME:
                checkLogin();
                break;
            case AUTO_LOGIN_SPID:
                loginWithSpid();
                break;
            case AUTO_LOGIN_TWITTER:
                checkTwitterLogin();
                break;
            case SHOW_LOGIN:
                // Showing the plain form stops audio playback; the default case does nothing.
                MusicFactory.getAudioPlayer().stop();
            default:
                break;
        }
    }

    private void checkFacebookLogin() {
        // Reuses the token of an already open Facebook session; otherwise it opens a new login,
        // whose result returns through mStatusCallback.
        if (FacebookFactory.getInstance().isOpened()) {
            String accessToken = FacebookFactory.getInstance().getAccessToken();
            AuthorizationFactory.getInstance().loginWithFacebookAsync(accessToken, getActivity().getSupportFragmentManager(), mListener);
        } else {
            loginWithFacebook();
        }
    }

    private void checkTwitterLogin() {
        // A valid stored Twitter session is used directly; otherwise the same flow as tapping the
        // Twitter button runs, including its analytics event.
        if (TwitterFactory.getInstance().isSessionValid()) {
            TwitterSession session = TwitterFactory.getInstance().getActiveSession();
            loginWithTwitter(session);
        } else {
            twitterLoginButtonClicked();
        }
    }

    @OnClick(R.id.loginButton)
    protected void loginButtonClicked() {
        GoogleAnalyticsFactory.trackButtonPress(getActivity(), "login_button");
        checkLogin();
    }

    /**
     * Reads both fields, hides the keyboard, and then either reports empty input in a dialog or
     * starts the username login. Input is not trimmed, so " " counts as a password, and unbound
     * views lead to the empty-input dialog.
     */
    private void checkLogin() {
        String username = "";
        String password = "";

        if (mUsernameView != null && mPasswordView != null) {
            if (mUsernameView.getText() != null) {
                username = mUsernameView.getText().toString();
            }
            if (mPasswordView.getText() != null) {
                password = mPasswordView.getText().toString();
            }

            // mInputMethodManager is set in onActivityCreated, so this method relies on that
            // having run first.
            mInputMethodManager.hideSoftInputFromWindow(mUsernameView.getWindowToken(), 0);
            mInputMethodManager.hideSoftInputFromWindow(mPasswordView.getWindowToken(), 0);
        }

        if (username.length() == 0 || password.length() == 0) {
            new MessageDialog.Builder(getActivity())
                    .setTitle(R.string.login_failed)
                    .setMessage(R.string.login_response_empty_username_or_password)
                    .show(getActivity().getSupportFragmentManager());
        } else {
            AuthorizationFactory.getInstance().loginWithUsernameAsync(username, password, getActivity().getSupportFragmentManager(), mListener);
        }
    }

    private void checkLoginWithToken(String token) {
        AuthorizationFactory.getInstance().loginWithTokenAsync(token, getActivity().getSupportFragmentManager(), mListener);
    }

    /**
     * Any open session is logged out first, so a tap always goes through a fresh Facebook login;
     * the flag marks the result as user-requested.
     */
    @OnClick({R.id.facebookLoginButton, R.id.facebookLoginButtonSmall})
    protected void facebookLoginButtonClicked() {
        GoogleAnalyticsFactory.trackButtonPress(getActivity(), "facebook_login_button");
        mFacebookLoginButtonClicked = true;

        if (FacebookFactory.getInstance().isOpened()) {
            FacebookFactory.getInstance().logoutAsync(new FacebookLogoutListener() {
                @Override
                public void onLoggedOut() {
                    loginWithFacebook();
                }
            });
        } else {
            loginWithFacebook();
        }
    }

    private void loginWithFacebook() {
        // Without a connection only an error dialog appears and no login starts.
        if (!NetworkUtils.isConnected()) {
            new MessageDialog.Builder(getActivity())
                    .setTitle(R.string.network_error_title)
                    .setMessage(R.string.network_error)
                    .show(getActivity().getSupportFragmentManager());
        } else {
            FacebookFactory.getInstance().loginAsync(getActivity(), mStatusCallback);
        }
    }

    private void onLoggedInToFacebook(String token) {
        // Ignores session openings this fragment did not ask for. For example, with kind
        // SHOW_LOGIN and no button tap the token is dropped, while the same event after a tap logs
        // in.
        if (mLoginKind == LoginKind.AUTO_LOGIN_FACEBOOK || mFacebookLoginButtonClicked) {
            AuthorizationFactory.getInstance().loginWithFacebookAsync(token, getActivity().getSupportFragmentManager(), mListener);
        }
    }

    @OnClick(R.id.twitterLoginButton)
    protected void twitterLoginButtonClicked() {
        GoogleAnalyticsFactory.trackButtonPress(getActivity(), "twitter_login_button");
        if (!NetworkUtils.isConnected()) {
            new MessageDialog.Builder(getActivity())
                    .setTitle(R.string.network_error_title)
                    .setMessage(R.string.network_error)
                    .show(getActivity().getSupportFragmentManager());
        } else {
            // On success the session goes to loginWithTwitter; failure only prints the stack trace
            // and shows no dialog.
            Callback<TwitterSession> callback = new Callback<TwitterSession>() {
                @Override
                public void success(Result<TwitterSession> result) {
                    TwitterSession session = result.data;
                    loginWithTwitter(session);
                }

                @Override
                public void failure(TwitterException e) {
                    e.printStackTrace();
                }
            };

            TwitterFactory.getInstance().authorize(getActivity(), callback);
        }
    }

    private void loginWithTwitter(TwitterSession session) {
        // Sends both the token and the secret of the Twitter auth token.
        TwitterAuthToken authToken = session.getAuthToken();
        AuthorizationFactory.getInstance().loginWithTwitterAsync(authToken.token, authToken.secret, getActivity().getSupportFragmentManager(), mListener);
    }

    @OnClick({R.id.spidLoginButton, R.id.spidLoginButtonSmall})
    protected void spidLoginButtonClicked() {
        GoogleAnalyticsFactory.trackButtonPress(getActivity(), "spid_login_button");

        if (!NetworkUtils.isConnected()) {
            new MessageDialog.Builder(getActivity())
                    .setTitle(R.string.network_error_title)
                    .setMessage(R.string.network_error)
                    .show(getActivity().getSupportFragmentManager());

            return;
        }

        // Logs out of any previous Spid session before authorizing, so each tap starts a new
        // authorization.
        OAuthFactory.getInstance().logOutAsync(getActivity(), new OAuthFactory.LogoutListener() {
            @Override
            public void onLoggedOut() {
                loginWithSpid();
            }
        });
    }

    private void loginWithSpid() {
        // onError is empty, so a failed authorization leaves the screen as it is and shows no
        // message.
        OAuthFactory.getInstance().authorizeAsync(getActivity(), false, new OAuthFactory.AuthorizeListener() {

            @Override
            public void onAuthorized(String token, String userId) {
                AuthorizationFactory.getInstance()
                        .loginWithSpidTokenAsync(token, userId,
                                getActivity().getSupportFragmentManager(),
                                mListener);
            }

            @Override
            public void onError() {
            }
        });
    }

    /**
     * Only stores the kind; it takes effect the next time decideLoginKind runs.
     */
    public void setLoginKind(LoginKind loginKind) {
        mLoginKind = loginKind;
    }
}
