/*
 * Shows a user page built either from a numeric user id or from a serialized User object in the
 * intent extras. The id is checked first, and the activity finishes when neither extra is present.
 */
package com.sellenia.wamp;

import android.os.Bundle;

import com.sellenia.wamp.fragment.UserFragment;
import com.sellenia.wamp.model.User;
import com.sellenia.wamp.service.LocalyticsService;

public class UserFragmentActivity extends BaseFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState == null) {
            LocalyticsService.getInstance().setCurrentScreen("Friend Page");
        }

        Bundle extras = getIntent().getExtras();

        // When both extras are present, the id wins.
        if (extras.containsKey("user_id")) {
            setContentView(UserFragment.getInstance(getSupportFragmentManager(), extras.getInt("user_id")), UserFragment.TAG);
        } else if (extras.containsKey("user")) {
            setContentView(UserFragment.getInstance(getSupportFragmentManager(), (User) extras.getSerializable("user")), UserFragment.TAG);
        } else {
            finish();
        }
    }
}
