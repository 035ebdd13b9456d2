package com.sellenia.wamp.fragment.browser;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.MailTo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.sellenia.wamp.R;
import com.sellenia.wamp.fragment.BaseFragment;

/**
 * In-app web browser for the page given in the "browser_url" argument. Web pages (http and https)
 * load inside the view; mail links and any other scheme are handed to the system. The hosting
 * activity walks the web history with canGoBack/goBack and saves and restores the WebView state.
 */
public class BrowserFragment extends BaseFragment {
    public static final String TAG = BrowserFragment.class.getSimpleName();
    private static final String ARG_BROWSER_URL = "browser_url";

    private WebView mWebView;
    private ProgressBar mProgressBar;
    private String mUrl;

    /**
     * An existing fragment under TAG is returned as is. A new fragment is created but not added;
     * the given bundle (the activity's extras) becomes its arguments.
     */
    public static BrowserFragment getInstance(FragmentManager fragmentManager, Bundle extras) {
        BrowserFragment fragment = (BrowserFragment) fragmentManager.findFragmentByTag(TAG);

        if (fragment == null) {
            fragment = new BrowserFragment();
            fragment.setArguments(extras);
        }

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            mUrl = getArguments().getString(ARG_BROWSER_URL);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_browser, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        initView();

        // After a recreation the activity restores the saved pages into the WebView, so the start
        // URL is only loaded the first time.
        if (savedInstanceState == null && mUrl != null) {
            mWebView.loadUrl(mUrl);
        }
    }

    private void initView() {
        mWebView = (WebView) getView().findViewById(R.id.webView);
        mProgressBar = (ProgressBar) getView().findViewById(R.id.progressBar);

        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true stops the WebView from loading the URL itself.
                boolean consumed = true;

                Uri uri = Uri.parse(url);
                String scheme = uri.getScheme();

                if (MailTo.isMailTo(url)) {
                    startExternalActivity(new Intent(Intent.ACTION_SENDTO, uri));
                } else if (scheme != null && !scheme.equals("http") && !scheme.equals("https")) {
                    startExternalActivity(new Intent(Intent.ACTION_VIEW, uri));
                } else {
                    consumed = false;
                }

                return consumed;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                mProgressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                mProgressBar.setVisibility(View.GONE);

                if (view.getTitle() != null) {
                    setTitle(view.getTitle());
                }
            }
        });

        mWebView.getSettings().setLoadWithOverviewMode(true);
        mWebView.getSettings().setUseWideViewPort(true);
        mWebView.getSettings().setJavaScriptEnabled(true);
    }

    private void startExternalActivity(Intent intent) {
        // A link no installed app can open is ignored.
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    public WebView getWebView() {
        return mWebView;
    }

    public boolean canGoBack() {
        return mWebView != null && mWebView.canGoBack();
    }

    public void goBack() {
        mWebView.goBack();
    }
}
