/*
 * Confirms deleting a user playlist by UUID, runs the delete off the main thread under a progress
 * dialog, toasts success or failure, and then passes the result on to the observer the caller
 * supplied. The toasts come from doOnNext and doOnError, so they appear regardless of what that
 * observer does.
 */
package com.sellenia.wamp.fragment.dialog;

import android.support.v4.app.DialogFragment;
import android.widget.Toast;

import com.sellenia.wamp.R;
import com.sellenia.wamp.async.BaseObserver;
import com.sellenia.wamp.factory.DialogFactory;
import com.sellenia.wamp.factory.PlaylistFactory;
import com.sellenia.wamp.model.Playlist;
import com.sellenia.wamp.rest.RestError;
import com.sellenia.wamp.rx.ActionDismissDialog;
import com.sellenia.wamp.util.StringUtils;
import com.sellenia.wamp.util.ToastUtils;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class DeleteUserPlaylistDialog extends PromptDialog {
    private Playlist playlist;
    private BaseObserver<Void> observer;

    public DeleteUserPlaylistDialog(Playlist playlist, BaseObserver<Void> observer) {
        super(StringUtils.getString(R.string.delete),
                StringUtils.getString(R.string.delete_playlist_prompt),
                StringUtils.getString(R.string.delete),
                StringUtils.getString(R.string.cancel));

        this.playlist = playlist;
        this.observer = observer;
    }

    @SuppressWarnings("unused")
    public DeleteUserPlaylistDialog() {}

    @Override
    protected void positiveClick() {
        DialogFragment progressDialog = DialogFactory.getInstance().showProgressDialog(getActivity().getSupportFragmentManager(), R.string.deleting_user_playlist);
        // Order of side effects: on error the progress dialog is dismissed first, then the failure
        // toast shows, then the observer is told; on success the toast shows at onNext, before
        // completion dismisses the dialog.
        PlaylistFactory.getInstance().getDeleteUserPlaylistObservable(playlist.getUuid())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnTerminate(new ActionDismissDialog(progressDialog))
                .doOnNext(new Action1<Void>() {
                    @Override
                    public void call(Void aVoid) {
                        ToastUtils.show(R.string.playlist_deleted, Toast.LENGTH_SHORT);
                    }
                })
                .doOnError(new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        // Only a RestError flagged as a network error gets the network toast; any
                        // other Throwable, REST or not, gets the generic deletion-failure toast.
                        if (throwable instanceof RestError && ((RestError) throwable).isNetworkError()) {
                            ToastUtils.showNetworkError();
                        } else {
                            ToastUtils.show(R.string.could_not_delete_playlist, Toast.LENGTH_SHORT);
                        }
                    }
                })
                .subscribe(observer);
    }
}
