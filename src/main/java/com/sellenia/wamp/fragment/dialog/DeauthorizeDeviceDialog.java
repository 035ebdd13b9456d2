/*
 * Confirms deauthorizing a client for offline content and, on confirmation, runs the request off
 * the main thread under a progress dialog and delivers the result to the observer the caller
 * supplied. The prompt depends on whether the client's unique key equals this device's unique id:
 * the own-device prompt, or one naming the other client's display name.
 */
package com.sellenia.wamp.fragment.dialog;

import android.support.v4.app.DialogFragment;

import com.sellenia.wamp.R;
import com.sellenia.wamp.async.BaseObserver;
import com.sellenia.wamp.factory.DialogFactory;
import com.sellenia.wamp.factory.MiscFactory;
import com.sellenia.wamp.misc.Utils;
import com.sellenia.wamp.model.Client;
import com.sellenia.wamp.rx.ActionDismissDialog;
import com.sellenia.wamp.util.StringUtils;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class DeauthorizeDeviceDialog extends PromptDialog {
    private Client client;
    private BaseObserver<Void> observer;

    public DeauthorizeDeviceDialog(Client client, BaseObserver<Void> observer) {
        super(StringUtils.getString(R.string.deauthorize),
                (client.getUniqueKey().equals(Utils.getUniqueId()) ? StringUtils.getString(R.string.deauthorize_prompt) : StringUtils.format(R.string.deauthorize_other_prompt, client.getDisplayName())),
                StringUtils.getString(R.string.deauthorize),
                StringUtils.getString(R.string.cancel));

        this.client = client;
        this.observer = observer;
    }

    @SuppressWarnings("unused")
    public DeauthorizeDeviceDialog() {}

    @Override
    protected void positiveClick() {
        DialogFragment progressDialog = DialogFactory.getInstance().showProgressDialog(getActivity().getSupportFragmentManager(), R.string.deauthorizing);
        // The caller's observer receives every result; because doOnTerminate sits before
        // subscribe, the progress dialog is dismissed before that observer's onCompleted or
        // onError runs.
        MiscFactory.getInstance().getDeauthorizeClientForOfflineContentObservable(client)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnTerminate(new ActionDismissDialog(progressDialog))
                .subscribe(observer);
    }
}
