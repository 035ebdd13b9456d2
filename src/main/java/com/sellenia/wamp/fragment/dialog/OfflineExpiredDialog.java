/*
 * Prompts the user to log in again when offline content has expired. The positive button calls
 * OfflineExpiredListener.onOfflineExpired, and cancel keeps PromptDialog's empty negative action.
 */
package com.sellenia.wamp.fragment.dialog;

import android.content.Context;

import com.sellenia.wamp.R;

public class OfflineExpiredDialog extends PromptDialog {

    private OfflineExpiredListener listener;

    public OfflineExpiredDialog(Context context, OfflineExpiredListener listener) {
        super(
                context.getString(R.string.offline_expired_title),
                context.getString(R.string.offline_expired),
                context.getString(R.string.log_in),
                context.getString(R.string.cancel));

        this.listener = listener;
    }

    /**
     * exists for reconstruction
     */
    public OfflineExpiredDialog() {
    }

    @Override
    protected void positiveClick() {
        // The listener is null after reconstruction through the no-argument constructor, and in
        // that case the click calls nothing.
        if (listener != null) {
            listener.onOfflineExpired();
        }
    }

    public interface OfflineExpiredListener {

        public void onOfflineExpired();
    }
}
