/*
 * Hosts the friends fragment under the my-friends title, and reports the analytics screen name
 * only on a fresh start, so a recreation with saved state is not counted again.
 */
package com.sellenia.wamp;

import android.os.Bundle;

import com.sellenia.wamp.fragment.friends.FriendsFragment;
import com.sellenia.wamp.service.LocalyticsService;

public class FriendsFragmentActivity extends BaseFragmentActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState ==null) {
            LocalyticsService.getInstance().setCurrentScreen("My Friends");
        }

        setContentView(FriendsFragment.newInstance(), FriendsFragment.TAG);
        setTitle(R.string.my_friends);
    }
}
