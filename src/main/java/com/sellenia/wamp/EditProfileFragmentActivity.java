/*
 * Screen hosting EditProfileFragment, titled with the edit-profile string. Every activity result
 * is handed to FacebookFactory along with this activity.
 */
package com.sellenia.wamp;

import android.content.Intent;
import android.os.Bundle;

import com.sellenia.wamp.factory.FacebookFactory;
import com.sellenia.wamp.fragment.EditProfileFragment;

public class EditProfileFragmentActivity extends BaseFragmentActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(EditProfileFragment.getInstance(getSupportFragmentManager()), EditProfileFragment.TAG);
        setTitle(getString(R.string.edit_profile));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Runs after super, which dispatches results of fragment-started requests. No request code
        // is filtered here.
        FacebookFactory.getInstance().onActivityResult(this, requestCode, resultCode, data);
    }
}
