/*
 * Hosts the authorized devices fragment under its tag and titles the screen accordingly.
 */
package com.sellenia.wamp;

import android.os.Bundle;

import com.sellenia.wamp.fragment.AuthorizedDevicesFragment;

public class AuthorizedDevicesFragmentActivity extends BaseFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(AuthorizedDevicesFragment.getInstance(getSupportFragmentManager()),
                AuthorizedDevicesFragment.TAG);

        setTitle(R.string.authorized_devices);
    }
}
