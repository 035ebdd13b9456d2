/*
 * Asks for a username and requests a password recovery for it in the background, then toasts
 * either the channel the password was sent to or a failure. The constructor takes the message as a
 * resource id and prefills the username. An analytics attribute is recorded for each request sent,
 * before its result is known.
 */
package com.sellenia.wamp.fragment.dialog;

import android.widget.Toast;

import com.sellenia.wamp.R;
import com.sellenia.wamp.async.BaseObserver;
import com.sellenia.wamp.factory.MiscFactory;
import com.sellenia.wamp.model.RecoverPasswordResponse;
import com.sellenia.wamp.rest.RestError;
import com.sellenia.wamp.service.LocalyticsService;
import com.sellenia.wamp.util.StringUtils;
import com.sellenia.wamp.util.ToastUtils;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class ForgotPasswordDialog extends EditTextDialog { //NO_UCD (use default)
    public ForgotPasswordDialog(int contentResId, CharSequence username) {
        super(StringUtils.getString(R.string.forgot_password),
                StringUtils.getString(contentResId),
                StringUtils.getString(R.string.username_hint),
                username);
    }

	@SuppressWarnings("unused")
    public ForgotPasswordDialog() {}

	@Override
	protected void okClick(String userName){
		// Null or empty input gets the failure toast without sending a request or recording
		// analytics.
		if(userName == null || userName.equals("")) {
			ToastUtils.show(R.string.could_not_send_password, Toast.LENGTH_SHORT);
		} else {
			MiscFactory.getInstance().getRecoverPasswordObservable(userName)
					.subscribeOn(Schedulers.io())
					.observeOn(AndroidSchedulers.mainThread())
					.subscribe(new BaseObserver<RecoverPasswordResponse>() {
						@Override
						public void onNext(RecoverPasswordResponse recoverPasswordResponse) {
							// Success needs a non-null response whose status message is exactly
							// "OK"; any other status gets the failure toast.
							boolean success = (recoverPasswordResponse != null) && recoverPasswordResponse.getStatusMessage().equals("OK");
							if(success) {
								ToastUtils.show(StringUtils.format(R.string.password_sent_format, recoverPasswordResponse.getCommunicationChannel()), Toast.LENGTH_SHORT);
							} else {
								ToastUtils.show(R.string.could_not_send_password, Toast.LENGTH_SHORT);
							}
						}

						@Override
						public void onError(RestError e) {
							super.onError(e);
							if(e.isNetworkError()) {
								ToastUtils.showNetworkError();
							} else {
								ToastUtils.show(R.string.could_not_send_password, Toast.LENGTH_SHORT);
							}
						}
					});
			// Recorded right after subscribing, so it is added whether the request later succeeds
			// or fails.
			LocalyticsService.getInstance().addEventAttribute("Login", "Reset Password", "Yes");
		}
	}
}
