/*
 * Confirms deleting offline content; the positive button only notifies the listener, which carries
 * out the deletion.
 */
package com.sellenia.wamp.fragment.dialog;

import android.content.Context;

import com.sellenia.wamp.R;
import com.sellenia.wamp.interfaces.OfflineContentDeletedListener;

public class DeleteOfflineContentDialog extends PromptDialog {
    public static final String TAG = "deleteOfflineContentDialog";

    /**
     * Set by the constructor or setListener and cleared by removeListener; when it is null, as
     * after the no-argument constructor, a positive click does nothing.
     */
    private OfflineContentDeletedListener listener;

    public DeleteOfflineContentDialog(Context context, OfflineContentDeletedListener listener) {
        super(context.getString(R.string.delete),
                context.getString(R.string.delete_offline_content_prompt),
                context.getString(R.string.delete),
                context.getString(R.string.cancel));

        this.listener = listener;
    }

    @SuppressWarnings("unused")
    public DeleteOfflineContentDialog() {}

    public void setListener(OfflineContentDeletedListener listener) {
        this.listener = listener;
    }

    public void removeListener() {
        listener = null;
    }

    @Override
    protected void positiveClick() {
        if (listener != null) {
            listener.onDeleteOfflineContent();
        }
    }
}
