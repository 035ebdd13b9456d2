/*
 * Preference screen that loads the debug options XML into a framework PreferenceFragment. It does
 * not extend BaseFragmentActivity, so it pops the navigation stack itself when leaving by back or
 * by the home button.
 */
package com.sellenia.wamp;

import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.view.MenuItem;

import com.sellenia.wamp.factory.NavigationFactory;

public class DebugOptionsActivity extends PreferenceActivity
{

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setTitle(R.string.debug_options);
        getFragmentManager().beginTransaction().replace(android.R.id.content, new DebugOptionsFragment()).commit();
    }

    @Override
    public void onBackPressed()
    {
        // Same exit step as the last branch of BaseFragmentActivity.onBackPressed: pop the
        // navigation stack with this Intent, then finish.
        NavigationFactory.getInstance().popNavigationStack(this, getIntent());
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            // The action bar's home item behaves like back.
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Public and static so the framework can recreate the fragment without an outer activity
     * instance.
     */
    public static class DebugOptionsFragment extends PreferenceFragment
    {

        @Override
        public void onCreate(Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.debug_options);
        }
    }

}
