/*
 * Wraps the platform ProgressDialog in a retained DialogFragment that cannot be cancelled. The
 * title and message come either as resource ids, resolved in onCreateDialog, or as ready strings.
 * The created dialog is kept in a field so that setTitle can change it later.
 */
package com.sellenia.wamp.fragment.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;

import com.sellenia.wamp.R;

public class ProgressDialog extends DialogFragment {

    public static final String TAG = "progressDialog";

    android.app.ProgressDialog progressDialog;

    private String title;
    private String message;

    private int titleResId;
    private int messageResId;

    /**
     * The message is fixed to the please-wait string.
     */
    public ProgressDialog(int titleResId) {
        this.titleResId = titleResId;
        messageResId = R.string.please_wait;
    }

    public ProgressDialog(String title, String message) {
        this.title = title;
        this.message = message;
    }

    /**
     * exists for reconstruction
     */
    public ProgressDialog() {
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Back presses and outside taps do not close it, so whoever shows it must dismiss it.
        setCancelable(false);
        setRetainInstance(true);

        progressDialog = new android.app.ProgressDialog(getActivity());
        progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Block SEARCH and MENU keys
                return (keyCode == KeyEvent.KEYCODE_SEARCH || keyCode == KeyEvent.KEYCODE_MENU);
            }
        });
        // A positive resource id overwrites the matching string here. With the string constructor
        // both ids are 0, so the strings are used as given.
        if (titleResId > 0) {
            title = getString(titleResId);
        }
        if (messageResId > 0) {
            message = getString(messageResId);
        }
        progressDialog.setTitle(title);
        progressDialog.setMessage(message);
        return progressDialog;
    }

    @Override
    public void onDestroyView() {
        // Clears the dismiss message, as the other dialogs here do, so the dialog survives view
        // teardown while the instance is retained.
        if ((getDialog() != null) && getRetainInstance()) {
            getDialog().setDismissMessage(null);
        }

        super.onDestroyView();
    }

    /**
     * This works only after onCreateDialog has set progressDialog; before that the field is null
     * and this throws NullPointerException.
     */
    public void setTitle(int resId) {
        progressDialog.setTitle(resId);
    }
}
