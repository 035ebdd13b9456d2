/*
 * An RxJava action that dismisses the held dialog fragment when invoked, allowing state loss so
 * the dismissal does not fail after the host's state is saved.
 */
package com.sellenia.wamp.rx;

import android.support.v4.app.DialogFragment;

import rx.functions.Action0;

public class ActionDismissDialog implements Action0 {
    private DialogFragment dialogFragment;

    public ActionDismissDialog(DialogFragment dialogFragment) {
        this.dialogFragment = dialogFragment;
    }

    @Override
    public void call() {
        // A null fragment makes the call a no-op.
        if (dialogFragment != null) {
            dialogFragment.dismissAllowingStateLoss();
        }
    }
}
