/*
 * Screen that shows ChangePasswordFragment in the single-fragment layout, titled with the
 * change-password string.
 */
package com.sellenia.wamp;

import android.os.Bundle;

import com.sellenia.wamp.fragment.ChangePasswordFragment;

public class ChangePasswordFragmentActivity extends BaseFragmentActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(ChangePasswordFragment.getInstance(getSupportFragmentManager()), ChangePasswordFragment.TAG);
        setTitle(getString(R.string.change_password));
    }
}
