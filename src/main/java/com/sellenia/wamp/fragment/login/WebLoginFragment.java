/*
 * Shows a login web page in a WebView and turns certain in-page links into app actions. The host
 * activity must implement ILoginFragmentActivity, which onAttach checks. newInstance stores the
 * URL in the arguments, and onActivityCreated loads it unless a saved WebView history is restored
 * instead. initView wires the back key to web history and adds a WebViewClient that catches token
 * and mail links, toggles the progress bar and shows one network error dialog per failure. It also
 * clears cookies when the session reports a logout, and onSaveInstanceState writes the WebView
 * history into the instance bundle.
 */
package com.sellenia.wamp.fragment.login;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.MailTo;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.sellenia.wamp.R;
import com.sellenia.wamp.core.UserSession;
import com.sellenia.wamp.fragment.BaseFragment;
import com.sellenia.wamp.fragment.dialog.MessageDialog;
import com.sellenia.wamp.interfaces.ILoginFragmentActivity;
import com.sellenia.wamp.service.LocalyticsService;

public class WebLoginFragment extends BaseFragment {
    public static final String TAG = WebLoginFragment.class.getSimpleName();
    /**
     * Bundle key written by newInstance and read in onActivityCreated.
     */
    private static final String ARG_LOGIN_URL = "login_url";

    private WebView mWebView;
    private ProgressBar mProgressBar;
    private ILoginFragmentActivity mListener;
    private String mLoginUrl;

    /**
     * The URL goes into the arguments bundle because the framework recreates fragments with the
     * no-argument constructor, and arguments survive that.
     */
    public static WebLoginFragment newInstance(String loginUrl) {
        WebLoginFragment fragment = new WebLoginFragment();
        Bundle args = new Bundle();
        args.putString(ARG_LOGIN_URL, loginUrl);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Fails at attach with a message naming the activity, since the WebViewClient later calls
        // mListener without a null check.
        try {
            mListener = (ILoginFragmentActivity) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.getClass().getSimpleName() + " must implement " + ILoginFragmentActivity.class.getSimpleName());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_web_login, container, false);
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Without arguments mLoginUrl stays null and is passed as is to loadUrl.
        if (getArguments() != null) {
            mLoginUrl = getArguments().getString(ARG_LOGIN_URL);
        }

        // initView must run before restoreState or loadUrl, because it assigns mWebView and
        // installs the client that has to see the first page load.
        initView();

        // On recreation the saved back/forward list is restored instead of reloading the start
        // URL, so the user stays on the page they had reached.
        if (savedInstanceState != null) {
            mWebView.restoreState(savedInstanceState);
        } else {
            mWebView.loadUrl(mLoginUrl);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reports the screen name every time the fragment becomes visible, not only on first
        // creation.
        LocalyticsService.getInstance().setCurrentScreen("Login");
    }

    @Override
    public void onResume() {
        super.onResume();

        // dismiss the progress dialog if it is still shown
        final DialogFragment initializingProgress = (DialogFragment) getFragmentManager().findFragmentByTag("progressDialog");
        // The "progressDialog" fragment is dismissed only when it is resumed; one that is present
        // but not resumed is left alone.
        if (initializingProgress != null && initializingProgress.isResumed()) {
            initializingProgress.dismiss();
        }
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // mWebView is null if state is saved before onActivityCreated has run.
        if (mWebView != null) {
            mWebView.saveState(outState);
        }
    }

    private void initView() {
        mWebView = (WebView) getView().findViewById(R.id.webView);
        mProgressBar = (ProgressBar) getView().findViewById(R.id.progressBar);

        mWebView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean consumed = false;

                // Back goes through web history while there is any; on the first page the listener
                // returns false so the activity handles back.
                if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK && mWebView.canGoBack()) {
                    mWebView.goBack();
                    consumed = true;
                }

                return consumed;
            }
        });

        mWebView.setWebViewClient(new WebViewClient() {
            // Set by the first error and cleared at the next page start or when the dialog's OK is
            // pressed, so repeated errors for one failure show a single dialog.
            private boolean error;

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true stops the WebView from loading the URL; only token links and
                // mailto links are consumed.
                boolean consumed = true;

                Uri uri = Uri.parse(url);
                if (uri.getScheme() != null && uri.getScheme().equals("wimp") && uri.getHost() != null && uri.getHost().equals("activate")) {
                    String token = uri.getLastPathSegment();
                    if (token != null) {
                        mListener.onLoginWithToken(token);
                    }
                } else if (MailTo.isMailTo(url)) {
                    // Mail links open in an email app through ACTION_SENDTO instead of loading in
                    // the WebView.
                    startActivity(new Intent(Intent.ACTION_SENDTO, uri));
                } else {
                    consumed = false;
                }

                return consumed;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);

                // Clears a flag left by an earlier page so it does not keep the new page hidden.
                error = false;

                mProgressBar.setVisibility(View.VISIBLE);
                // The WebView stays hidden during loading; only onPageFinished can show it again.
                mWebView.setVisibility(View.GONE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                mProgressBar.setVisibility(View.GONE);

                Uri uri = Uri.parse(url);
                // After a "wimp" URL or an error the page stays hidden, so the user sees only the
                // progress-free screen, the error dialog or the app's reaction.
                if ((uri.getScheme() != null && uri.getScheme().equals("wimp")) || error) {
                    mWebView.setVisibility(View.GONE);
                } else {
                    mWebView.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                onError();
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // The default handling in super cancels the load, then the same dialog as for
                // other network errors is shown.
                super.onReceivedSslError(view, handler, error);
                onError();
            }

            private void onError() {
                // The dialog opens only when no error is already flagged and the fragment is
                // resumed; errors while paused are dropped and the flag stays false.
                if (!error && isResumed()) {
                    error = true;
                    new MessageDialog.Builder(getActivity())
                            .setTitle(R.string.network_error_title)
                            .setMessage(R.string.network_error)
                            .setListener(new MessageDialog.MessageDialogListener() {
                                @Override
                                public void okClick() {
                                    // Clears the flag so a later failure can show the dialog
                                    // again.
                                    error = false;

                                    // OK steps back in web history, or, on the first page, passes
                                    // a back press to the activity to leave this screen.
                                    if (mWebView.canGoBack()) {
                                        mWebView.goBack();
                                    } else {
                                        //noinspection ConstantConditions
                                        getActivity().onBackPressed();
                                    }
                                }
                            }).show(getActivity().getSupportFragmentManager());
                }
            }
        });

        // Overview mode together with a wide viewport scales the page to fit the screen width.
        mWebView.getSettings().setLoadWithOverviewMode(true);
        mWebView.getSettings().setUseWideViewPort(true);
        mWebView.getSettings().setJavaScriptEnabled(true);

        // Cookies are removed only after a logout so the web login starts without the earlier
        // session; this runs before the first load in onActivityCreated.
        if (UserSession.getInstance().isLoggedOut()) {
            CookieManager.getInstance().removeAllCookie();
        }
    }
}
