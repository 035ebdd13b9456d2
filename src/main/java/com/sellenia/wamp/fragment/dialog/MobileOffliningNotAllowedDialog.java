/*
 * Asks yes or no about allowing offlining over mobile data. A yes stores a permission flag in
 * SecurePreferences, and each answer is reported to an optional MobileOffliningAllowedListener as
 * true or false.
 */
package com.sellenia.wamp.fragment.dialog;

import com.sellenia.wamp.R;
import com.sellenia.wamp.util.SecurePreferences;
import com.sellenia.wamp.util.StringUtils;

public class MobileOffliningNotAllowedDialog extends PromptDialog {

    public static final String TAG = "mobileOffliningNotAllowedDialog";

    private MobileOffliningAllowedListener listener;

    public MobileOffliningNotAllowedDialog(MobileOffliningAllowedListener listener) {
        super(StringUtils.getString(R.string.offlining_not_allowed),
                        StringUtils.getString(R.string.mobile_offlining_not_allowed_prompt),
                        StringUtils.getString(R.string.yes),
                        StringUtils.getString(R.string.no));

        this.listener = listener;
    }

    /**
     * This no-argument form is what fragment re-instantiation uses; the listener then starts as
     * null until setListener is called.
     */
    public MobileOffliningNotAllowedDialog() {
    }

    public void setListener(MobileOffliningAllowedListener listener) {
        this.listener = listener;
    }

    /**
     * After this call, clicks still have their own effects, so a yes still stores the flag, but
     * nothing is reported.
     */
    public void removeListener() {
        listener = null;
    }

    @Override
    protected void positiveClick() {
        // The flag is written under "allow_3g_offline" before the listener is called, so a
        // listener that reads the preference sees true.
        SecurePreferences.getInstance().putBoolean("allow_3g_offline", true).apply();

        if (listener != null) {
            listener.onMobileOffliningAllowed(true);
        }
    }

    @Override
    protected void negativeClick() {
        if (listener != null) {
            listener.onMobileOffliningAllowed(false);
        }
    }

    public interface MobileOffliningAllowedListener {

        public void onMobileOffliningAllowed(boolean allowed);
    }
}
