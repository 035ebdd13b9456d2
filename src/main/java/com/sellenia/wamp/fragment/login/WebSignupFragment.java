/*
 * Shows a signup web page in a WebView, sends device and SIM details as request headers on the
 * first load, and lets the page open a single popup window on top. Setup follows the login
 * fragment: onAttach checks the listener interface, and onActivityCreated reads the URL and runs
 * initView. It then either restores saved history or calls setContent, which builds the headers
 * and loads the page. CustomWebChromeClient creates and removes the popup WebView inside
 * mContainer. CustomWebViewClient, used by both the main view and the popup, catches token and
 * mail links, drops the popup when navigation reaches SIGNUP_HOST, drives the progress bar and
 * shows network error dialogs.
 */
package com.sellenia.wamp.fragment.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.MailTo;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.sellenia.wamp.R;
import com.sellenia.wamp.fragment.BaseFragment;
import com.sellenia.wamp.fragment.dialog.MessageDialog;
import com.sellenia.wamp.interfaces.ILoginFragmentActivity;
import com.sellenia.wamp.service.LocalyticsService;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class WebSignupFragment extends BaseFragment {
    public static final String TAG = WebSignupFragment.class.getSimpleName();
    private static final String ARG_SIGNUP_URL = "signup_url";
    /**
     * Header names sent with the load in setContent; each value comes from the default Locale or
     * from TelephonyManager.
     */
    private static final String HEADER_PARAM_LOCALE = "X-WIMP-Locale";
    private static final String HEADER_PARAM_SUBSCRIBER_ID = "X-WIMP-SubscriberID";
    private static final String HEADER_PARAM_NETWORK_COUNTRY_ISO = "X-WIMP-NetworkCountryIso";
    private static final String HEADER_PARAM_NETWORK_OPERATOR = "X-WIMP-NetworkOperator";
    private static final String HEADER_PARAM_NETWORK_OPERATOR_NAME = "X-WIMP-NetworkOperatorName";
    private static final String HEADER_PARAM_SIM_COUNTRY_ISO = "X-WIMP-SimCountryIso";
    private static final String HEADER_PARAM_SIM_OPERATOR = "X-WIMP-SimOperator";
    private static final String HEADER_PARAM_SIM_OPERATOR_NAME = "X-WIMP-SimOperatorName";
    /**
     * Host compared in shouldOverrideUrlLoading to decide when the popup is taken off screen.
     */
    private static final String SIGNUP_HOST = "go.signup.example";

    private WebView mWebView;
    /**
     * The single popup window, or null when none is open.
     */
    private WebView mWebViewPopup;
    /**
     * Set at the end of initView; setContent checks it so it never runs before the views are
     * bound.
     */
    private boolean mIsViewInited;
    private ProgressBar mProgressBar;
    private FrameLayout mContainer;
    private ILoginFragmentActivity mListener;
    private String mSignupUrl;

    public static WebSignupFragment newInstance(String signupUrl) {
        WebSignupFragment fragment = new WebSignupFragment();
        Bundle args = new Bundle();
        args.putString(ARG_SIGNUP_URL, signupUrl);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            mListener = (ILoginFragmentActivity) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.getClass().getSimpleName() + " must implement " + ILoginFragmentActivity.class.getSimpleName());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_web_signup, container, false);
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (getArguments() != null) {
            mSignupUrl = getArguments().getString(ARG_SIGNUP_URL);
        }

        initView();

        // After a restore setContent is skipped, so the header map goes out only with a fresh
        // load.
        if (savedInstanceState != null) {
            mWebView.restoreState(savedInstanceState);
        } else {
            setContent();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        LocalyticsService.getInstance().setCurrentScreen("Sign Up");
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
        mContainer = (FrameLayout) getView().findViewById(R.id.container);
        mWebView = (WebView) getView().findViewById(R.id.webView);
        mProgressBar = (ProgressBar) getView().findViewById(R.id.progressBar);

        mWebView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean consumed = false;

                // Back goes through the main view's history while there is any, otherwise the
                // activity handles it.
                if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK && mWebView.canGoBack()) {
                    mWebView.goBack();
                    consumed = true;
                }

                return consumed;
            }
        });

        // Each WebView gets its own client instance, so each keeps its own error flag.
        mWebView.setWebViewClient(new CustomWebViewClient());
        mWebView.getSettings().setLoadWithOverviewMode(true);
        mWebView.getSettings().setUseWideViewPort(true);
        mWebView.getSettings().setJavaScriptEnabled(true);
        // Together with setSupportMultipleWindows below, this lets page scripts open new windows,
        // which arrive in onCreateWindow.
        mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        mWebView.setWebChromeClient(new CustomWebChromeClient());
        mWebView.getSettings().setSupportMultipleWindows(true);

        mIsViewInited = true;
    }

    private void setContent() {
        // Skips the load if the views are not bound or the fragment is not attached, because
        // getActivity is needed for the telephony service.
        if (mIsViewInited && isAdded()) {
            TelephonyManager telephonyManager = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);

            Map<String, String> headers = new HashMap<>();
            // Locale.getDefault().getCountry() gives the country code only, e.g. "US" for an en_US
            // locale.
            headers.put(HEADER_PARAM_LOCALE, Locale.getDefault().getCountry());
            // Each TelephonyManager value goes into the map exactly as returned, with no check for
            // null or empty.
            headers.put(HEADER_PARAM_SUBSCRIBER_ID, telephonyManager.getSubscriberId());
            headers.put(HEADER_PARAM_NETWORK_COUNTRY_ISO, telephonyManager.getNetworkCountryIso());
            headers.put(HEADER_PARAM_NETWORK_OPERATOR, telephonyManager.getNetworkOperator());
            headers.put(HEADER_PARAM_NETWORK_OPERATOR_NAME, telephonyManager.getNetworkOperatorName());
            headers.put(HEADER_PARAM_SIM_COUNTRY_ISO, telephonyManager.getSimCountryIso());
            headers.put(HEADER_PARAM_SIM_OPERATOR, telephonyManager.getSimOperator());
            headers.put(HEADER_PARAM_SIM_OPERATOR_NAME, telephonyManager.getSimOperatorName());

            mWebView.loadUrl(mSignupUrl, headers);
        }
    }

    private class CustomWebChromeClient extends WebChromeClient {
        @Override
        public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
            // we support single popup (webViewPopup) only
            if (mWebViewPopup != null) {
                mContainer.removeView(mWebViewPopup);
                mWebViewPopup.destroy();
            }
            // The new popup fills the container and, being added after the main view, is drawn
            // above it.
            mWebViewPopup = new WebView(getActivity());
            mWebViewPopup.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            mWebViewPopup.setWebViewClient(new CustomWebViewClient());
            mWebViewPopup.setWebChromeClient(new CustomWebChromeClient());
            mWebViewPopup.getSettings().setJavaScriptEnabled(true);
            mContainer.addView(mWebViewPopup);
            // Handing the popup to the transport and sending the message lets the WebView load the
            // new window's content into it; returning true reports that a window was created.
            if (resultMsg.obj instanceof WebView.WebViewTransport) {
                ((WebView.WebViewTransport) resultMsg.obj).setWebView(mWebViewPopup);
            }
            resultMsg.sendToTarget();
            return true;
        }

        @Override
        public void onCloseWindow(WebView window) {
            // Only the tracked popup is closed; a close request for any other window does nothing.
            if (window == mWebViewPopup) {
                mContainer.removeView(mWebViewPopup);
                mWebViewPopup.destroy();
                mWebViewPopup = null;
            }
        }
    }

    private class CustomWebViewClient extends WebViewClient {

        /**
         * Per-instance flag with the same meaning as in the login client: one dialog per failure
         * until the next page start or OK.
         */
        private boolean error;

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            boolean consumed = true;

            Uri uri = Uri.parse(url);
            if (uri.getScheme() != null && uri.getScheme().equals("wimp") && uri.getHost() != null && uri.getHost().equals("activate")) {
                String token = uri.getLastPathSegment();
                if (token != null) {
                    mListener.onLoginWithToken(token);
                }
            } else if (MailTo.isMailTo(url)) {
                // Mail links open in an email app instead of loading in the WebView.
                startActivity(new Intent(Intent.ACTION_SENDTO, uri));
            } else {
                // Navigation to SIGNUP_HOST from a view using this client takes the popup off
                // screen and clears the field, while the URL itself still loads because consumed
                // becomes false.
                if (uri.getHost() != null && uri.getHost().equals(SIGNUP_HOST) && mWebViewPopup != null) {
                    mContainer.removeView(mWebViewPopup);

                    mWebViewPopup = null;
                }
                consumed = false;
            }

            return consumed;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);

            error = false;

            // The progress bar and mWebView are fragment fields, so a page load inside the popup
            // also hides and shows the main view, not the popup.
            mProgressBar.setVisibility(View.VISIBLE);
            mWebView.setVisibility(View.GONE);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            mProgressBar.setVisibility(View.GONE);
            Uri uri = Uri.parse(url);
            // The main view stays hidden after a "wimp" URL or after an error.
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
            // The default handling in super cancels the load before the dialog is shown.
            super.onReceivedSslError(view, handler, error);
            onError();
        }

        private void onError() {
            // As in login, the dialog opens only while the fragment is resumed. An error at other
            // times is dropped and the flag stays false.
            if (!error && isResumed()) {
                error = true;
                new MessageDialog.Builder(getActivity())
                        .setTitle(R.string.network_error_title)
                        .setMessage(R.string.network_error)
                        .setListener(new MessageDialog.MessageDialogListener() {
                            @Override
                            public void okClick() {
                                error = false;

                                // OK steps back in the main view's history whichever view failed,
                                // or passes a back press to the activity when there is none.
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
    }
}
