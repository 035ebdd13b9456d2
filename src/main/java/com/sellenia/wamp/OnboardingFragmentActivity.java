/*
 * Shows the onboarding fragment in the onboarding layout's container, extending the support
 * ActionBarActivity directly rather than the app's base activity, and stops phones from rotating
 * with the orientation sensor.
 */
package com.sellenia.wamp;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;

import com.sellenia.wamp.factory.MiscFactory;
import com.sellenia.wamp.fragment.OnboardingFragment;

public class OnboardingFragmentActivity extends ActionBarActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // ignore the orientation sensor on phones
        if (!MiscFactory.getInstance().isTablet()) {
            // NOSENSOR makes the orientation ignore the physical rotation of the device.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
        }

        setContentView(R.layout.onboarding);
        OnboardingFragment.showInstance(getSupportFragmentManager(), R.id.fragmentContainer);
    }
}
