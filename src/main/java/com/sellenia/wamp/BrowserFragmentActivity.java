/*
 * Hosts a BrowserFragment and keeps its WebView history across saved state. The back key goes to
 * the previous page first. A static flag tells other code whether a browser screen is currently in
 * the foreground.
 */
package com.sellenia.wamp;

import android.os.Bundle;
import android.view.KeyEvent;

import com.sellenia.wamp.fragment.browser.BrowserFragment;

public class BrowserFragmentActivity extends BaseFragmentActivity
{
    private BrowserFragment browserFragment;
    /**
     * Static, so it is shared by all instances: true between onResume and onPause of the browser
     * screen that last ran them.
     */
    private static boolean isOpen;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        browserFragment = BrowserFragment.getInstance(getSupportFragmentManager(), getIntent().getExtras());
        setContentView(browserFragment, BrowserFragment.TAG);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        isOpen = true;
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        isOpen = false;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Saves the WebView's navigation history into the activity state; onRestoreInstanceState
        // puts it back into the same fragment's WebView.
        browserFragment.getWebView().saveState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
        browserFragment.getWebView().restoreState(savedInstanceState);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // While the page has history, back steps through it. Only when there is none does normal
        // back handling run.
        if (keyCode == KeyEvent.KEYCODE_BACK && browserFragment.canGoBack())
        {
            browserFragment.goBack();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    public static boolean isOpen()
    {
        return isOpen;
    }
}
