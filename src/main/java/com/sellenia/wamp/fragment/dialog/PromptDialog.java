/*
 * Base class for two-button confirmation dialogs built with MaterialDialog. Subclasses pass the
 * title, message and button texts to the constructor, implement positiveClick and may override
 * negativeClick. The fragment is retained and cannot be cancelled, so the user picks a button.
 * Each button runs the library's default callback first and then the subclass hook.
 */
package com.sellenia.wamp.fragment.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;

import com.afollestad.materialdialogs.MaterialDialog;
import com.sellenia.wamp.R;

public abstract class PromptDialog extends DialogFragment {

    protected PromptDialogListener listener = null;
    /**
     * When true, the dialog shows the logo drawable as its icon. It only takes effect if it is set
     * before onCreateDialog runs.
     */
    protected boolean useTidalIcon;

    private String title;
    private String message;
    private String positiveButtonText;
    private String negativeButtonText;

    public PromptDialog(String title, String message, String positiveButtonText, String negativeButtonText) {
        this.title = title;
        this.message = message;
        this.positiveButtonText = positiveButtonText;
        this.negativeButtonText = negativeButtonText;
    }

    /**
     * exists for reconstruction
     */
    public PromptDialog() {
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Back presses and outside taps cannot close the dialog, so the user leaves it through one
        // of the two buttons.
        setCancelable(false);
        setRetainInstance(true);

        MaterialDialog.Builder builder = new MaterialDialog.Builder(getActivity());
        builder.keyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Block SEARCH and MENU keys
                return keyCode == KeyEvent.KEYCODE_SEARCH || keyCode == KeyEvent.KEYCODE_MENU;
            }
        });
        if (useTidalIcon) {
            builder.iconRes(R.drawable.tidal_logo);
        }
        // After reconstruction through the no-argument constructor, these four texts are null.
        builder.title(title);
        builder.content(message);
        builder.positiveText(positiveButtonText);
        builder.negativeText(negativeButtonText);
        builder.callback(new MaterialDialog.ButtonCallback() {

            @Override
            public void onPositive(MaterialDialog dialog) {
                super.onPositive(dialog);
                positiveClick();
            }

            @Override
            public void onNegative(MaterialDialog dialog) {
                super.onNegative(dialog);
                negativeClick();
            }
        });

        return builder.show();
    }

    @Override
    public void onDestroyView() {
        if ((getDialog() != null) && getRetainInstance()) {
            getDialog().setDismissMessage(null);
        }

        super.onDestroyView();
    }

    protected abstract void positiveClick();

    protected void negativeClick() {
        // to be overridden if negative action is needed
    }

    public interface PromptDialogListener {

        public void positiveClick();

        public void negativeClick();
    }
}
