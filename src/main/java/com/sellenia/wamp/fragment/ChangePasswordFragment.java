/*
 * Shows a form with the old password and the new password twice, and sends the three texts through
 * UserModule's change-password observable on an IO thread, handling the result on the main thread.
 * On success a toast is shown and the screen goes back; a false result or an unhandled error shows
 * a failure or network toast. The single mSubscription blocks a second submit while one is
 * running, and onDestroy cancels it.
 */
package com.sellenia.wamp.fragment;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.sellenia.wamp.R;
import com.sellenia.wamp.async.BaseObserver;
import com.sellenia.wamp.module.UserModule;
import com.sellenia.wamp.rest.RestError;
import com.sellenia.wamp.util.ToastUtils;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class ChangePasswordFragment extends BaseFragment {
    /**
     * Tag used to find an existing instance in a fragment manager.
     */
    public static final String TAG = ChangePasswordFragment.class.getSimpleName();

    private EditText mOldPassword;
    private EditText mNewPassword;
    private EditText mNewPasswordAgain;

    private Subscription mSubscription;

    /**
     * Returns the fragment already added under TAG, or else a new one; a new instance is found by
     * later calls only once it is added under TAG.
     */
    public static ChangePasswordFragment getInstance(FragmentManager fm) {
        ChangePasswordFragment fragment = (ChangePasswordFragment) fm.findFragmentByTag(TAG);

        if (fragment == null) {
            fragment = ChangePasswordFragment.newInstance();
        }

        return fragment;
    }

    public static ChangePasswordFragment newInstance() {
        return new ChangePasswordFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_change_password, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Cancels a request still running, so its callbacks do not run after the fragment is
        // destroyed.
        if (mSubscription != null && !mSubscription.isUnsubscribed())
            mSubscription.unsubscribe();
    }

    private void initView() {
        mOldPassword = (EditText) getView().findViewById(R.id.oldPassword);
        mNewPassword = (EditText) getView().findViewById(R.id.newPassword);
        mNewPasswordAgain = (EditText) getView().findViewById(R.id.newPasswordAgain);

        final Button savePassword = (Button) getView().findViewById(R.id.savePassword);

        // On the last field, Tab moves focus to the save button and Enter submits. Only key-down
        // is handled, so key-up events and all other keys pass through unconsumed.
        mNewPasswordAgain.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean handled = false;
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_TAB) {
                        savePassword.requestFocus();
                        handled = true;
                    } else if (keyCode == KeyEvent.KEYCODE_ENTER) {
                        saveButtonClicked();
                        handled = true;
                    }
                }
                return handled;
            }
        });

        savePassword.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                saveButtonClicked();
            }
        });
    }

    private void saveButtonClicked() {
        // While a request is running, further taps or Enter presses are ignored.
        if (mSubscription != null && !mSubscription.isUnsubscribed())
            return;
        // The fields are null only before initView. No length or match check is made here, so the
        // texts go to the observable exactly as typed.
        if (mOldPassword != null && mOldPassword.getText() != null &&
                mNewPassword != null && mNewPassword.getText() != null &&
                mNewPasswordAgain != null && mNewPasswordAgain.getText() != null) {

            // The request runs on the IO scheduler and the callbacks on the main thread, where the
            // toasts and back navigation must run.
            mSubscription = UserModule.getInstance()
                    .getChangePasswordObservable(
                            mOldPassword.getText().toString(),
                            mNewPassword.getText().toString(),
                            mNewPasswordAgain.getText().toString())
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new BaseObserver<Boolean>() {
                        @Override
                        public void onNext(Boolean success) {
                            if (success) {
                                ToastUtils.show(R.string.change_password_success, Toast.LENGTH_SHORT);
                                // Leaves the screen after a successful change.
                                getActivity().onBackPressed();
                            } else {
                                ToastUtils.show(R.string.change_password_failed, Toast.LENGTH_SHORT);
                            }
                        }

                        @Override
                        public void onError(RestError e) {
                            super.onError(e);
                            // Errors that the base observer marked as handled show nothing further
                            // here.
                            if (!e.isHandled()) {
                                if (e.isNetworkError()) {
                                    ToastUtils.showNetworkError();
                                } else {
                                    ToastUtils.show(R.string.change_password_failed, Toast.LENGTH_SHORT);
                                }
                            }
                        }
                    });
        }
    }
}
