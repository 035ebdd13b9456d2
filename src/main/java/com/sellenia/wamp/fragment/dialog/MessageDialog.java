/*
 * Shows a one-button message dialog as a retained DialogFragment built with MaterialDialog. Text
 * comes from one of three constructors or from the nested Builder, which also sets cancelability
 * and link handling. onCreateDialog turns those fields into the dialog, and onStart then styles
 * the links in the message view. The OK button reaches MessageDialogListener.okClick through the
 * private okClick. Builder.show uses a fixed fragment tag, so a request is skipped while a
 * fragment with that tag is already found.
 */
package com.sellenia.wamp.fragment.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.util.Linkify;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.sellenia.wamp.R;

public class MessageDialog extends DialogFragment {

    /**
     * Optional; when it is null, okClick does nothing.
     */
    protected MessageDialogListener listener = null;
    protected String title;
    protected String message;
    /**
     * False unless set through the Builder, so both public constructors give plain, non-clickable
     * text.
     */
    private boolean linksClickable;
    /**
     * Defaults to true; only the Builder path can set it to false.
     */
    private boolean cancelable = true;

    public MessageDialog() {
    }

    public MessageDialog(Context context, int titleId, int messageId, MessageDialogListener listener) {
        // A zero or negative titleId means no title: title stays null and onCreateDialog leaves
        // the title out.
        if (titleId > 0) {
            title = context.getString(titleId);
        }
        // The message id is required, because Context.getString throws Resources.NotFoundException
        // for an id that does not exist.
        message = context.getString(messageId);

        this.listener = listener;
    }

    public MessageDialog(String title, String message,
            MessageDialogListener listener) {
        this.title = title;
        this.message = message;
        this.listener = listener;
    }

    protected MessageDialog(Builder builder) {
        title = builder.title;
        message = builder.message;
        cancelable = builder.cancelable;
        linksClickable = builder.linksClickable;
        listener = builder.listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Retaining keeps this fragment instance, with the fields set by the constructor, across
        // configuration changes; onDestroyView depends on this flag.
        setRetainInstance(true);

        MaterialDialog.Builder builder = new MaterialDialog.Builder(getActivity());
        builder.cancelable(cancelable);
        // Returning true consumes SEARCH and MENU so the dialog does not act on them; every other
        // key returns false and is handled as usual.
        builder.keyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Block SEARCH and MENU keys
                return keyCode == KeyEvent.KEYCODE_SEARCH || keyCode == KeyEvent.KEYCODE_MENU;
            }
        });
        if (title != null) {
            builder.title(title);
        }
        // Linkify.ALL adds a URLSpan, a ClickableSpan subclass, for every match of its patterns,
        // and getSpans over the whole text collects them.
        if (linksClickable) {
            SpannableString spannableMessage = new SpannableString(message);
            Linkify.addLinks(spannableMessage, Linkify.ALL);

            ClickableSpan[] spans = spannableMessage.getSpans(0, message.length(), ClickableSpan.class);
            for (final ClickableSpan span : spans) {
                int spanStart = spannableMessage.getSpanStart(span);
                int spanEnd = spannableMessage.getSpanEnd(span);
                // Each span is removed and replaced by a wrapper over the same range. A tap on the
                // wrapper first dismisses this dialog and then runs the original span's onClick.
                spannableMessage.removeSpan(span);
                spannableMessage.setSpan(new ClickableSpan() {
                    @Override
                    public void onClick(View widget) {
                        dismiss();
                        span.onClick(widget);
                    }
                }, spanStart, spanEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            builder.content(spannableMessage);
        } else {
            builder.content(message);
        }
        // This is the only button, since no negative text is set.
        builder.positiveText(R.string.ok);
        builder.callback(new MaterialDialog.ButtonCallback() {

            @Override
            public void onPositive(MaterialDialog dialog) {
                // The library's default handling runs first, then the listener is notified through
                // okClick.
                super.onPositive(dialog);
                okClick();
            }

        });

        // The MaterialDialog built here becomes this fragment's dialog.
        return builder.show();
    }

    @Override
    public void onDestroyView() {
        // For a retained instance, clearing the dismiss message stops the view teardown during a
        // configuration change from dismissing the dialog.
        if ((getDialog() != null) && getRetainInstance()) {
            getDialog().setDismissMessage(null);
        }

        super.onDestroyView();
    }

    @Override
    public void onStart() {
        super.onStart();

        // This runs in onStart because the dialog's views exist by then. LinkMovementMethod is
        // what lets the ClickableSpans from onCreateDialog respond to taps.
        if (linksClickable) {
            TextView messageView = (TextView) getDialog().findViewById(android.R.id.message);
            messageView.setLinkTextColor(getResources().getColor(R.color.link_text));
            messageView.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    private void okClick() {
        if (listener != null) {
            listener.okClick();
        }
    }

    public interface MessageDialogListener {
        public void okClick();
    }

    /**
     * Collects the same fields as the constructors and passes itself to the protected
     * MessageDialog(Builder) constructor. The int setters resolve their resources at once through
     * the stored Context.
     */
    public static class Builder {

        private String title;
        private String message;
        private boolean linksClickable;
        private boolean cancelable = true;
        private MessageDialogListener listener;

        private final Context context;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setTitle(int title) {
            this.title = context.getString(title);
            return this;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setMessage(int message) {
            this.message = context.getString(message);
            return this;
        }

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public Builder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public Builder setLinksClickable(boolean linksClickable) {
            this.linksClickable = linksClickable;
            return this;
        }

        public Builder setListener(MessageDialogListener listener) {
            this.listener = listener;
            return this;
        }

        public MessageDialog build() {
            return new MessageDialog(this);
        }

        /**
         * Every dialog shown this way shares the tag "messageDialog". While a fragment with that
         * tag is found in the manager, a second call builds nothing.
         */
        public void show(FragmentManager fragmentManager) {
            String messageDialogTag = "messageDialog";
            if (fragmentManager.findFragmentByTag(messageDialogTag) == null) {
                build().show(fragmentManager, messageDialogTag);
            }
        }
    }
}
