package com.sellenia.wamp;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void aFreshStartShowsTheWelcomeCarouselWithSignUpAndLogIn() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof App);

        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ActivityController<LoginFragmentActivity> controller =
                Robolectric.buildActivity(LoginFragmentActivity.class, launcher).setup();
        ShadowLooper.idleMainLooper();
        LoginFragmentActivity activity = controller.get();

        Button signup = (Button) activity.findViewById(R.id.signupButton);
        Button login = (Button) activity.findViewById(R.id.loginButton);
        assertNotNull(signup);
        assertEquals(activity.getString(R.string.sign_up), signup.getText().toString());
        assertEquals(activity.getString(R.string.log_in), login.getText().toString());

        ViewPager pager = (ViewPager) activity.findViewById(R.id.viewPager);
        int first = pager.getCurrentItem();
        pager.setCurrentItem(first + 1);
        ShadowLooper.idleMainLooper();
        assertEquals(first + 1, pager.getCurrentItem());
    }
}
