/*
 * Shows whether a Facebook account is linked to the signed-in app user, and links or unlinks it.
 * Facebook session changes reach statusCallback, which is registered with the FacebookFactory
 * singleton between onStart and onStop and is also passed to loginAsync. When a session opens, a
 * progress dialog appears, the Facebook uid is fetched and compared with the uid stored on the
 * user, and the server is asked to add the connection. Unlinking asks the server first, then
 * clears the stored uid and closes the local session. Every outcome ends in updateView, which
 * redraws the text and the button from one logged-in flag.
 */
package com.sellenia.wamp.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.sellenia.wamp.R;
import com.sellenia.wamp.async.BaseObserver;
import com.sellenia.wamp.core.UserSession;
import com.sellenia.wamp.facebook.FacebookLogoutListener;
import com.sellenia.wamp.factory.DialogFactory;
import com.sellenia.wamp.factory.FacebookFactory;
import com.sellenia.wamp.factory.FontFactory;
import com.sellenia.wamp.factory.MiscFactory;
import com.sellenia.wamp.fragment.dialog.MessageDialog;
import com.sellenia.wamp.interfaces.FacebookNameRetrievedListener;
import com.sellenia.wamp.interfaces.FacebookUidRetrievedListener;
import com.sellenia.wamp.rest.RestError;
import com.sellenia.wamp.util.StringUtils;
import com.sellenia.wamp.util.ToastUtils;
import com.facebook.Session;
import com.facebook.SessionState;

import retrofit.client.Response;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class FacebookAuthorizationFragment extends BaseFragment {
    /**
     * Tag that getInstance uses to look up an instance already held by the FragmentManager.
     */
    public static final String TAG = FacebookAuthorizationFragment.class.getSimpleName();
    private TextView infoText;
    private Button loginButton;
    /**
     * Acts only on OPENED, which starts linking, and on CLOSED, which resets the view; any other
     * state and the exception argument are ignored.
     */
    private Session.StatusCallback statusCallback = new Session.StatusCallback() {
        @Override
        public void call(Session session, SessionState state, Exception exception) {

            if (state == SessionState.OPENED) {
                onLoggedInToFacebook(session.getAccessToken());
            } else if (state == SessionState.CLOSED) {
                onLoggedOutFromFacebook();
            }
        }
    };

    /**
     * Returns the instance already added under TAG, so a re-created activity reuses it; otherwise
     * it returns a fresh one that this method does not add to the manager.
     */
    public static FacebookAuthorizationFragment getInstance(FragmentManager fm) {
        FacebookAuthorizationFragment instance = (FacebookAuthorizationFragment) fm.findFragmentByTag(TAG);
        if (instance == null) {
            instance = newInstance();
        }
        return instance;
    }

    public static FacebookAuthorizationFragment newInstance() {
        return new FacebookAuthorizationFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.facebook_authorization_fragment, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // initView needs getView(), which is only available once onCreateView has returned a view.
        initView();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with removeCallback in onStop, so session changes reach this fragment only while
        // it is started.
        FacebookFactory.getInstance().addCallback(statusCallback);
    }

    @Override
    public void onStop() {
        super.onStop();
        FacebookFactory.getInstance().removeCallback(statusCallback);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passes every activity result, unfiltered by requestCode, to the factory so that a login
        // started by loginAsync can complete.
        FacebookFactory.getInstance().onActivityResult(getActivity(), requestCode, resultCode, data);
    }

    private void initView() {
        infoText = (TextView) getView().findViewById(R.id.infoText);
        loginButton = (Button) getView().findViewById(R.id.loginButton);

        infoText.setTypeface(FontFactory.getInstance().getRobotoLight());

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles on the live session state: with no opened session it logs in, otherwise
                // it unlinks. The label set by updateLoginButton comes from the same state.
                if (!FacebookFactory.getInstance().isOpened()) {
                    logInToFacebook();
                } else {
                    logOutFromFacebook();
                }
            }
        });

        // The first draw takes the current session state, so the screen is correct without waiting
        // for a callback.
        updateView(FacebookFactory.getInstance().isOpened());
    }

    private void logInToFacebook() {
        // A session that opens here reaches statusCallback with OPENED, which then leads to
        // onLoggedInToFacebook.
        FacebookFactory.getInstance().loginAsync(getActivity(), statusCallback);
    }

    /**
     * The progress dialog shown here is dismissed on every path: by addFacebookConnection on
     * success or failure, or in the mismatch branch after logout.
     */
    private void onLoggedInToFacebook(final String token) {
        final DialogFragment authorizationProgress = DialogFactory.getInstance().showProgressDialog(
                getActivity().getSupportFragmentManager(), R.string.authorizing);

        FacebookFactory.getInstance().getUidAsync(new FacebookUidRetrievedListener() {
            @Override
            public void onFacebookUidRetrieved(final long uid) {
                long userFacebookUid = UserSession.getInstance().getUser().getFacebookUid();
                // A stored uid of 0 or less means no account is linked yet, so any fetched uid is
                // accepted. For example, stored 0 links, stored 123 with fetched 123 links, and
                // stored 123 with fetched 456 logs out and shows the wrong-user message.
                if (userFacebookUid > 0) {
                    if (userFacebookUid == uid) {
                        addFacebookConnection(uid, token, authorizationProgress);
                    } else {
                        // uid from Facebook is different from the stored one (user has a different Facebook account connected)
                        FacebookFactory.getInstance().logoutAsync(new FacebookLogoutListener() {
                            @Override
                            public void onLoggedOut() {
                                if (authorizationProgress != null) {
                                    authorizationProgress.dismiss();
                                }

                                // show message
                                new MessageDialog.Builder(getActivity())
                                        .setTitle(R.string.authorize_error_title)
                                        .setMessage(R.string.facebook_wrong_user)
                                        .show(getActivity().getSupportFragmentManager());
                            }
                        });
                    }
                } else {
                    addFacebookConnection(uid, token, authorizationProgress);
                }
            }
        });
    }

    /**
     * Does nothing at all when the app login type is facebook. updateLoginButton hides the button
     * for that login type.
     */
    private void logOutFromFacebook() {
        // After the server removes the connection, the local Facebook session is closed, the
        // stored uid is cleared and the view is updated.
        if (!UserSession.getInstance().getLogin().getLoginType().equals("facebook")) {
            // Only do remote call if user isn't currently logged in via Facebook
            MiscFactory.getInstance().getRemoveFacebookConnectionObservable()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new BaseObserver<Response>() {

                        @Override
                        public void onNext(Response response) {
                            // A uid of 0 marks no linked account, so the next login accepts
                            // whatever uid Facebook returns.
                            UserSession.getInstance().getUser().updateFacebookUid(0);

                            FacebookFactory.getInstance().logoutAsync(new FacebookLogoutListener() {
                                @Override
                                public void onLoggedOut() {
                                    // Redraws only after the local session has closed, so the
                                    // label matches isOpened() on the next tap.
                                    updateView(false);
                                }
                            });
                        }

                        @Override
                        public void onError(RestError e) {
                            super.onError(e);

                            // Only errors left unhandled by BaseObserver.onError get feedback, and
                            // only network errors show a toast. The session stays open in that
                            // case.
                            if (!e.isHandled()) {
                                if (e.isNetworkError()) {
                                    ToastUtils.showNetworkError();
                                }
                            }
                        }
                    });
        }
    }

    /**
     * Reached from statusCallback on CLOSED. It only resets the view and leaves the stored uid as
     * it is.
     */
    private void onLoggedOutFromFacebook() {
        updateView(false);
    }

    /**
     * The uid is written locally only after the server accepts the token. On failure the Facebook
     * session is closed, so the app does not stay logged in to Facebook without a server-side
     * link.
     */
    private void addFacebookConnection(final long uid, String token, final DialogFragment dialogFragment) {
        MiscFactory.getInstance().getAddFacebookConnectionObservable(token)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BaseObserver<Void>() {
                    @Override
                    public void onNext(Void aVoid) {
                        // This stored uid is what later logins are compared against in
                        // onLoggedInToFacebook.
                        UserSession.getInstance().getUser().updateFacebookUid(uid);

                        updateView(true);

                        if (dialogFragment != null) {
                            dialogFragment.dismiss();
                        }
                    }

                    @Override
                    public void onError(final RestError e) {
                        super.onError(e);

                        // make sure we are logged out
                        FacebookFactory.getInstance().logoutAsync(new FacebookLogoutListener() {
                            @Override
                            public void onLoggedOut() {
                                if (dialogFragment != null) {
                                    dialogFragment.dismiss();
                                }

                                // When the error is unhandled and not a network error, the
                                // server's refusal is reported as the account already belonging to
                                // another user, with the app name formatted into the message.
                                if (!e.isHandled()) {
                                    if (e.isNetworkError()) {
                                        ToastUtils.showNetworkError();
                                    } else {
                                        new MessageDialog.Builder(getActivity())
                                                .setTitle(R.string.authorize_error_title)
                                                .setMessage(StringUtils.format(R.string.facebook_wrong_facebook_user_format, StringUtils.getString(R.string.app_name)))
                                                .show(getActivity().getSupportFragmentManager());
                                    }
                                }
                            }
                        });
                    }
                });
    }

    private void updateInfoText(boolean loggedIn) {
        if (loggedIn) {
            // The name arrives asynchronously, so the text keeps its previous value until the
            // listener fires.
            FacebookFactory.getInstance().getNameAsync(new FacebookNameRetrievedListener() {
                @Override
                public void onFacebookNameRetrieved(String name) {
                    infoText.setText(String.format(getString(R.string.facebook_logged_in_format), name));
                }
            });
        } else {
            // When logged out, the text is cleared rather than hidden.
            infoText.setText("");
        }
    }

    private void updateLoginButton(boolean loggedIn) {
        // show or hide the log in/out button
        if (!UserSession.getInstance().getLogin().getLoginType().equals("facebook")) {
            loginButton.setVisibility(View.VISIBLE);
        } else {
            loginButton.setVisibility(View.GONE);
        }

        // update the log in/out button text
        if (loggedIn) {
            loginButton.setText(R.string.facebook_log_out);
        } else {
            loginButton.setText(R.string.facebook_login);
        }
    }

    /**
     * The single redraw entry, used by initView, link success, unlink and the CLOSED callback.
     */
    private void updateView(boolean loggedIn) {
        updateInfoText(loggedIn);
        updateLoginButton(loggedIn);
    }
}
