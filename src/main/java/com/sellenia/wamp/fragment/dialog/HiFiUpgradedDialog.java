/*
 * Announces an upgrade and forwards the positive click to the hosting activity, which must
 * implement HiFiUpgradedListener. The listener is taken from the activity in onAttach, so it is
 * set again on every attach, and the constructors store nothing themselves.
 */
package com.sellenia.wamp.fragment.dialog;

import android.app.Activity;
import android.content.Context;

import com.sellenia.wamp.R;
import com.sellenia.wamp.interfaces.HiFiUpgradedListener;

public class HiFiUpgradedDialog extends PromptDialog {
    public static final String TAG = HiFiUpgradedDialog.class.getSimpleName();

    private HiFiUpgradedListener listener;

    public HiFiUpgradedDialog(Context context) {
        super(context.getString(R.string.hifi_upgraded_title),
                context.getString(R.string.hifi_upgraded_prompt),
                context.getString(R.string.ok),
                context.getString(R.string.cancel));
    }

    @SuppressWarnings("unused")
    public HiFiUpgradedDialog() {
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            this.listener = (HiFiUpgradedListener) activity;
        } catch (ClassCastException e) {
            // Rethrown with a message naming the activity class and the required interface, so
            // attaching to any other activity fails at once.
            throw new ClassCastException(activity.getClass().getSimpleName() + " must implement " +
                    HiFiUpgradedListener.class.getSimpleName());
        }
    }

    @Override
    protected void positiveClick() {
        if (listener != null) {
            listener.onHiFiUpgraded();
        }
    }
}
