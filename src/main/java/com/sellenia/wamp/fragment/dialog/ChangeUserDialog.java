/*
 * Confirms a user switch. Yes shows a progress dialog and starts clearing the old user's data
 * asynchronously, handing that dialog and the listener on. No reports an unsuccessful change with
 * no dialog.
 */
package com.sellenia.wamp.fragment.dialog;

import android.content.Context;
import android.support.v4.app.DialogFragment;

import com.sellenia.wamp.R;
import com.sellenia.wamp.factory.AuthorizationFactory;
import com.sellenia.wamp.factory.DialogFactory;

public class ChangeUserDialog extends PromptDialog {
    private ChangeUserListener listener;

    public ChangeUserDialog(Context context, ChangeUserListener listener) {
        super(context.getString(R.string.change_user_title), context.getString(R.string.change_user),
                context.getString(R.string.yes), context.getString(R.string.no));
        this.listener = listener;
    }

    /**
     * This constructor leaves listener null, and a declined change is then not reported to anyone.
     */
    public ChangeUserDialog() {
    }

    @Override
    protected void positiveClick() {
        DialogFragment dialog = DialogFactory.getInstance().showProgressDialog(getActivity().getSupportFragmentManager(), R.string.login_progress_title);
        AuthorizationFactory.getInstance().clearOldUserDataAsync(dialog, listener);
    }

    @Override
    protected void negativeClick() {
        super.negativeClick();
        if (listener != null) {
            // Null dialog and false tell the listener that the user declined and nothing was
            // cleared.
            listener.onUserChanged(null, false);
        }
    }

    /**
     * Called with a null dialog and isSuccess false on the decline path.
     */
    public interface ChangeUserListener {
        public void onUserChanged(DialogFragment dialog, boolean isSuccess);
    }
}
