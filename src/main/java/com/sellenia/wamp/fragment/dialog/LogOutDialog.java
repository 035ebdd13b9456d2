/*
 * Confirms logging out; both answers are tagged as settings analytics events, and the positive one
 * passes the activity and its fragment manager to MiscFactory.logOut.
 */
package com.sellenia.wamp.fragment.dialog;

import android.content.Context;

import com.sellenia.wamp.R;
import com.sellenia.wamp.factory.MiscFactory;
import com.sellenia.wamp.service.LocalyticsService;

public class LogOutDialog extends PromptDialog {

    public LogOutDialog(Context context) {
        super(context.getString(R.string.log_out),
                context.getString(R.string.log_out_prompt),
                context.getString(R.string.log_out),
                context.getString(R.string.cancel));
    }

    @SuppressWarnings("unused")
    public LogOutDialog() {}

    @Override
    protected void positiveClick() {
        // Tagged before logOut is called.
        LocalyticsService.getInstance().tagEventSettings("Log Out", "Yes");
        MiscFactory.getInstance().logOut(getActivity(), getActivity().getSupportFragmentManager(), null);
    }

    @Override
    protected void negativeClick() {
        LocalyticsService.getInstance().tagEventSettings("Log Out", "No");
    }
}
