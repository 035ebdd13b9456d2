/*
 * Lets the user sign in to Last.fm scrobbling or clear the stored credentials, depending on
 * whether ScrobbleController already reports an authenticated session. Views are bound in initView
 * once the activity exists. The same button, or Enter in the password field, drives
 * authenticateButtonClicked, which runs the login or clear request on the io scheduler and applies
 * the result on the main thread. A successful login shows the signed-in name, relabels the button
 * and sets the "lastfm_scrobble" preference. A failed one shows either a network message or a
 * credentials message. Both request subscriptions are kept in fields so onDestroy can cancel them.
 */
package com.sellenia.wamp.fragment;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.sellenia.wamp.R;
import com.sellenia.wamp.async.BaseObserver;
import com.sellenia.wamp.factory.DialogFactory;
import com.sellenia.wamp.lastfm.ScrobbleController;
import com.sellenia.wamp.rest.RestError;
import com.sellenia.wamp.rx.ActionDismissDialog;
import com.sellenia.wamp.util.SecurePreferences;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class LastFmAuthorizationFragment extends BaseFragment {

    /**
     * getInstance uses this tag to look for an instance already added to a FragmentManager.
     */
    public static final String TAG = LastFmAuthorizationFragment.class.getSimpleName();

    private TextView infoText;
    private AutoCompleteTextView username;
    private EditText password;
    private Button authenticateButton;

    /**
     * Kept so onDestroy can unsubscribe a login still in flight; each login attempt overwrites it.
     */
    private Subscription mAuthenticationSubscription;
    private Subscription mClearCredentialsSubscription;
    /**
     * showProgress sets this just before the login chain is built, because ActionDismissDialog is
     * handed this reference at that moment.
     */
    private DialogFragment progressDialog;

    /**
     * Returns the fragment already registered under TAG, or a fresh one; a new fragment is not
     * added to fm here.
     */
    public static LastFmAuthorizationFragment getInstance(FragmentManager fm) {
        LastFmAuthorizationFragment fragment = (LastFmAuthorizationFragment) fm.findFragmentByTag(TAG);

        if (fragment == null) {
            fragment = newInstance();
        }

        return fragment;
    }

    public static LastFmAuthorizationFragment newInstance() {
        return new LastFmAuthorizationFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.lastfm_authorization_fragment, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        initView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Unsubscribing stops onNext or onError from writing to views and preferences after the
        // fragment is gone; the null check covers the case where the button was never pressed.
        if (mAuthenticationSubscription != null && !mAuthenticationSubscription.isUnsubscribed()) {
            mAuthenticationSubscription.unsubscribe();
        }

        if (mClearCredentialsSubscription != null && !mClearCredentialsSubscription.isUnsubscribed()) {
            mClearCredentialsSubscription.unsubscribe();
        }
    }

    private void initView() {
        infoText = (TextView) getView().findViewById(R.id.infoText);
        username = (AutoCompleteTextView) getView().findViewById(R.id.username);
        password = (EditText) getView().findViewById(R.id.password);
        authenticateButton = (Button) getView().findViewById(R.id.authenticateButton);

        // set auto complete
        Set<String> usernameSet = new HashSet<>();
        // Account names from every account type go into a HashSet, so a name shared by several
        // accounts is suggested once; the list order follows the set, not the accounts.
        for (Account account : AccountManager.get(getActivity()).getAccounts()) {
            usernameSet.add(account.name);
        }
        username.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_dropdown_item_1line, new ArrayList<>(usernameSet)));

        // set onKey listener
        password.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean hasConsumedEvent = false;
                // Each key acts once per press. The matching key-up is returned unconsumed.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_TAB) {
                        authenticateButton.requestFocus();
                        // Consuming Tab keeps the default focus search from running, so focus
                        // lands on the button.
                        hasConsumedEvent = true;
                    } else if (keyCode == KeyEvent.KEYCODE_ENTER) {
                        authenticateButtonClicked();
                        // Consuming Enter means the password field does not also receive it.
                        hasConsumedEvent = true;
                    }
                }
                return hasConsumedEvent;
            }
        });

        // The fragment itself is the listener; onClick passes clicks on any other view to
        // BaseFragment.
        authenticateButton.setOnClickListener(this);

        /**
         * set user info (if logged in)
         */
        if (ScrobbleController.getInstance().isAuthenticated()) {
            // The form is prefilled only when a session exists; otherwise the fields stay empty
            // and the button keeps its layout label.
            getSavedSettings();
        }
    }

    @Override
    public void onClick(View v) {
        if (v.equals(authenticateButton)) {
            authenticateButtonClicked();
        } else {
            super.onClick(v);
        }
    }

    private void authenticateButtonClicked() {
        // The authentication state is read again on every press, so the one button alternates
        // between logging in and clearing credentials.
        if (!ScrobbleController.getInstance().isAuthenticated()) {
            // Must run before the chain below, because doOnTerminate captures progressDialog when
            // the chain is built and then dismisses it after either success or error.
            showProgress();

            mAuthenticationSubscription = ScrobbleController
                    .getInstance()
                    .getAuthenticateObservable(username.getText().toString(), password.getText().toString())
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnTerminate(new ActionDismissDialog(progressDialog))
                    .subscribe(new BaseObserver<Void>() {
                        @Override
                        public void onNext(Void aVoid) {
                            // The label uses the field's text as it stands when the result
                            // arrives.
                            setUserInfo(username.getText().toString());
                            authenticateButton.setText(R.string.lastfm_change_user);
                            // Scrobbling is switched on only after a successful login; apply
                            // writes the change without blocking.
                            SecurePreferences.getInstance().putBoolean("lastfm_scrobble", true).apply();
                        }

                        @Override
                        public void onError(RestError e) {
                            // The base handling runs first. The info text then tells a network
                            // failure apart from any other error, which is shown as a wrong
                            // username or password.
                            super.onError(e);

                            if (e.isNetworkError()) {
                                infoText.setText(R.string.network_error);
                            } else {
                                infoText.setText(R.string.lastfm_description_wrong_password_username_text);
                            }
                        }
                    });
        } else {
            // No progress dialog is shown here, and only onNext is overridden, so failures are
            // left to BaseObserver.
            mClearCredentialsSubscription = ScrobbleController.getInstance()
                    .getClearCredentialsObservable()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new BaseObserver<Void>() {
                        @Override
                        public void onNext(Void aVoid) {
                            // Empties both fields and the info text so the form is ready for a new
                            // login.
                            clearUserInfo();
                            authenticateButton.setText(R.string.lastfm_login);
                        }
                    });
        }
    }

    private void getSavedSettings() {
        // Each field falls back to an empty string when nothing is stored under its key.
        username.setText(SecurePreferences.getInstance().getString("lastfm_user", ""));
        password.setText(SecurePreferences.getInstance().getString("lastfm_password", ""));
        setUserInfo(username.getText().toString());
        authenticateButton.setText(R.string.lastfm_change_user);
    }

    private void clearUserInfo() {
        username.setText("");
        password.setText("");
        infoText.setText("");
    }

    private void setUserInfo(String username) {
        // The username is the only argument given to the logged-in format string from resources.
        infoText.setText(String.format(getString(R.string.lastfm_logged_in_format), username));
    }

    private void showProgress() {
        // The dialog is shown on the activity's support fragment manager rather than on a manager
        // belonging to this fragment.
        progressDialog = DialogFactory.getInstance().showProgressDialog(getActivity().getSupportFragmentManager(), R.string.authenticating);
    }
}
