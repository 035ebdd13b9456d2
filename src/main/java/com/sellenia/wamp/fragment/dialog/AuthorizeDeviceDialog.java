/*
 * Asks for a device name, prefilled with the current device's name, then authorizes the client for
 * offline content under that name. The result goes to the observer given to the constructor, or to
 * a plain BaseObserver when there is none. A progress dialog is shown until the request ends.
 */
package com.sellenia.wamp.fragment.dialog;

import android.support.v4.app.DialogFragment;

import com.sellenia.wamp.R;
import com.sellenia.wamp.async.BaseObserver;
import com.sellenia.wamp.factory.DialogFactory;
import com.sellenia.wamp.factory.MiscFactory;
import com.sellenia.wamp.misc.Utils;
import com.sellenia.wamp.rx.ActionDismissDialog;
import com.sellenia.wamp.util.StringUtils;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class AuthorizeDeviceDialog extends EditTextDialog {
    private BaseObserver<Void> observer;

    public AuthorizeDeviceDialog(BaseObserver<Void> observer) {
        super(StringUtils.getString(R.string.authorize), StringUtils.getString(R.string.device_name), Utils.getDeviceName());
        this.observer = observer;
    }

    /**
     * Fragments are re-created through this constructor, which leaves observer null.
     */
    public AuthorizeDeviceDialog() {

    }

    @Override
    protected void okClick(String editText) {
        // The progress dialog is shown before the request starts so that it covers the whole call.
        final DialogFragment progressDialog = DialogFactory.getInstance().showProgressDialog(getActivity().getSupportFragmentManager(), R.string.authorizing);

        MiscFactory.getInstance().getAuthorizeClientForOfflineContentObservable(editText)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnTerminate(new ActionDismissDialog(progressDialog))
                .subscribe(observer != null ? observer : new BaseObserver<Void>());
    }
}
