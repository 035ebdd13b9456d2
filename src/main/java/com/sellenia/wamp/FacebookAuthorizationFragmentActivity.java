/*
 * Screen hosting FacebookAuthorizationFragment under the Facebook title string. Activity results
 * go to FacebookFactory with this activity after the default handling.
 */
package com.sellenia.wamp;

import android.content.Intent;
import android.os.Bundle;

import com.sellenia.wamp.factory.FacebookFactory;
import com.sellenia.wamp.fragment.FacebookAuthorizationFragment;

public class FacebookAuthorizationFragmentActivity extends BaseFragmentActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(FacebookAuthorizationFragment.getInstance(getSupportFragmentManager()), FacebookAuthorizationFragment.TAG);
        setTitle(R.string.facebook);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // All results are passed on whatever their request code; super first dispatches results of
        // fragment-started requests.
        FacebookFactory.getInstance().onActivityResult(this, requestCode, resultCode, data);
    }
}
