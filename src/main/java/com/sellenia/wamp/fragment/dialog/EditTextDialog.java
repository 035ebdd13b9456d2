/*
 * Base for single-field input dialogs built with MaterialDialog: subclasses supply title, optional
 * content, hint and prefilled text, and receive the entered text through okClick or a cancel
 * through cancelClick. Text reaches okClick either from the OK button's input callback or from the
 * keyboard's Done action, which requires non-empty text and dismisses the dialog itself. The
 * fragment is retained across configuration changes, and onDestroyView clears the dismiss message
 * so a retained dialog survives its view being torn down.
 */
package com.sellenia.wamp.fragment.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.sellenia.wamp.R;

public abstract class EditTextDialog extends DialogFragment { //NO_UCD (use default)
	private String title;
	/**
	 * Left null by the three-argument constructor, so builder.content receives null there.
	 */
	private String content;
	private String hint;
	private CharSequence initialEditText;

	public EditTextDialog(String title, String hint, CharSequence initialEditText) {
		this.title = title;
		this.hint = hint;
		this.initialEditText = initialEditText;
	}

	public EditTextDialog(String title, String content, String hint, CharSequence initialEditText) {
		this.title = title;
		this.content = content;
		this.hint = hint;
		this.initialEditText = initialEditText;
	}

	@SuppressWarnings("unused")
    public EditTextDialog() {}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Retaining the instance keeps the constructor-set fields across rotation, since
		// recreation through the no-argument constructor would leave them null.
		setRetainInstance(true);
		MaterialDialog.Builder builder = new MaterialDialog.Builder(getActivity());

		// turn off search and menu buttons
		builder.keyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				// Returning true consumes the key, so Search and Menu presses never reach the
				// dialog; every other key falls through.
				return keyCode == KeyEvent.KEYCODE_SEARCH || keyCode == KeyEvent.KEYCODE_MENU;
			}

		});

		// title
		builder.title(title);

		// content
		builder.content(content);

		// edit text
		builder.input(hint, initialEditText, false, new MaterialDialog.InputCallback() {
			// The false passed to input above disallows empty input; this callback forwards the
			// accepted text to okClick.
			@Override
			public void onInput(MaterialDialog dialog, CharSequence input) {
				okClick(input.toString());
			}
		});

		// cancel and ok buttons
		builder.positiveText(R.string.ok);
		builder.negativeText(R.string.cancel);

		// Only the negative button is overridden here; the positive button reaches okClick through
		// the input callback.
		builder.callback(new MaterialDialog.ButtonCallback() {
			@Override
			public void onNegative(MaterialDialog dialog) {
				super.onNegative(dialog);
				cancelClick();
			}
		});

		final MaterialDialog materialDialog = builder.build();

		// Done on the keyboard
		EditText editText = materialDialog.getInputEditText();
		// When there is no input field, only the buttons can submit text.
		if (editText != null) {
			editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					if (actionId == EditorInfo.IME_ACTION_DONE) {
						// Unlike the OK path, this dismisses the dialog explicitly and consumes
						// the action; empty text returns false and leaves the dialog open.
						if ((v.getText() != null) && !v.getText().toString().isEmpty()) {
							okClick(v.getText().toString());
							EditTextDialog.this.dismiss();
							return true;
						}
					}

					return false;
				}
			});
		}

		return materialDialog;
	}

	protected void cancelClick() { //NO_UCD (use default)
		//do nothing per default
	}

	protected abstract void okClick(String editText);

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// getDialog() is already set here because DialogFragment builds the dialog before
		// onCreateView; the window is asked to show the soft keyboard.
		getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
    public void onDestroyView() {
        // Only for a retained fragment: clearing the dismiss message keeps the dialog from being
        // dismissed while its view is destroyed during a configuration change.
        if ((getDialog() != null) && getRetainInstance()) {
            getDialog().setDismissMessage(null);
        }
        super.onDestroyView();
    }
}
