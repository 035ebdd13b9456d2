package com.sellenia.wamp.oauth;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.KeyEvent;

import com.sellenia.wamp.R;
import com.sellenia.wamp.factory.MiscFactory;
import com.sellenia.wamp.factory.OAuthFactory;
import com.sellenia.wamp.fragment.browser.BrowserFragment;

/**
 * Browser screen of the OAuth login: it shows the login page given in "browser_url" with the same
 * BrowserFragment as the in-app browser. It runs before anyone is logged in, so it extends
 * ActionBarActivity directly rather than BaseFragmentActivity (no drawer, mini player or
 * navigation stack), with its own layout and container.
 *
 * When the login page redirects to OAuthFactory.REDIRECT_URI, the browser hands that link to the
 * system and it comes back here as a VIEW intent (single-top, so it arrives in onNewIntent). The
 * authorization code in it goes to OAuthFactory and the screen closes.
 */
public class BrowserActivity extends ActionBarActivity
{
    private BrowserFragment browserFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // ignore the orientation sensor on phones
        if (!MiscFactory.getInstance().isTablet())
        {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
        }

        setContentView(R.layout.oauth_browser);

        // A fragment restored under its tag after recreation is reused, not added twice.
        browserFragment = BrowserFragment.getInstance(getSupportFragmentManager(), getIntent().getExtras());
        if (getSupportFragmentManager().findFragmentByTag(BrowserFragment.TAG) == null)
        {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragmentContainer, browserFragment, BrowserFragment.TAG)
                    .commit();
        }

        // Started directly by the redirect when no login page was open.
        handleRedirect(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);

        handleRedirect(intent);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (browserFragment.getWebView() != null)
        {
            browserFragment.getWebView().saveState(outState);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);

        if (browserFragment.getWebView() != null)
        {
            browserFragment.getWebView().restoreState(savedInstanceState);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Back walks the login pages first and leaves the screen only when there is no earlier page.
        if (keyCode == KeyEvent.KEYCODE_BACK && browserFragment.canGoBack())
        {
            browserFragment.goBack();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    private void handleRedirect(Intent intent)
    {
        Uri uri = intent != null ? intent.getData() : null;

        if (uri != null && uri.toString().startsWith(OAuthFactory.REDIRECT_URI))
        {
            // The token request runs in the background and reports to the listener given to
            // OAuthFactory.authorize.
            OAuthFactory.getInstance().retrieveAccessTokenAsync(uri);
            finish();
        }
    }
}
