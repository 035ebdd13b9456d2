/*
 * Confirms removing an album or playlist from offline storage. Remove runs the matching factory
 * observable on the io scheduler and relays its Boolean result to the caller's observer through
 * removeFromOfflineObserver on the main thread. Cancel reports false and completes.
 */
package com.sellenia.wamp.fragment.dialog;

import android.widget.Toast;

import com.sellenia.wamp.R;
import com.sellenia.wamp.async.BaseObserver;
import com.sellenia.wamp.factory.AlbumFactory;
import com.sellenia.wamp.factory.PlaylistFactory;
import com.sellenia.wamp.model.Album;
import com.sellenia.wamp.model.Playlist;
import com.sellenia.wamp.rest.RestError;
import com.sellenia.wamp.util.StringUtils;
import com.sellenia.wamp.util.ToastUtils;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class RemoveFromOfflineDialog extends PromptDialog {

    private Object object;
    private BaseObserver<Boolean> observer;
    private BaseObserver<Boolean> removeFromOfflineObserver = new BaseObserver<Boolean>() {
        @Override
        public void onCompleted() {
            if (observer != null) {
                observer.onCompleted();
            }
        }

        @Override
        public void onNext(Boolean result) {
            // The success toast appears only for true, but the value is forwarded either way so
            // the caller sees the outcome.
            if (result) {
                ToastUtils.show(R.string.removed_from_offline, Toast.LENGTH_SHORT);
            }

            if (observer != null) {
                observer.onNext(result);
            }
        }

        @Override
        public void onError(RestError e) {
            super.onError(e);

            // Errors not already marked as handled get a toast: a network error gets the network
            // message, and any other error gets the remove-failed text.
            if (!e.isHandled()) {
                if (e.isNetworkError()) {
                    ToastUtils.showNetworkError();
                } else {
                    ToastUtils.show(R.string.could_not_remove_from_offline, Toast.LENGTH_SHORT);
                }
            }

            if (observer != null) {
                observer.onError(e);
            }
        }
    };

    /**
     * exists for reconstruction
     */
    public RemoveFromOfflineDialog() {

    }

    public RemoveFromOfflineDialog(Object object, BaseObserver<Boolean> observer) {
        super(StringUtils.getString(R.string.remove_from_offline),
                StringUtils.getString(R.string.remove_from_offline_prompt),
                StringUtils.getString(R.string.remove),
                StringUtils.getString(R.string.cancel));

        this.object = object;
        this.observer = observer;
    }

    @Override
    protected void positiveClick() {
        Observable<Boolean> observable = null;

        if (object instanceof Album) {
            observable = AlbumFactory.getInstance().getRemoveAlbumFromOfflineObservable((Album) object);
        } else if (object instanceof Playlist) {
            observable = PlaylistFactory.getInstance().getRemovePlaylistFromOfflineObservable((Playlist) object);
        }

        // The observable is null when object is neither an Album nor a Playlist. In that case
        // nothing is subscribed and the caller's observer gets no callback.
        if (observable != null) {
            observable
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(removeFromOfflineObserver);
        }
    }

    @Override
    protected void negativeClick() {
        // Cancel gives the caller false followed by completion, the same pair of calls a finished
        // request gives.
        if (observer != null) {
            observer.onNext(false);
            observer.onCompleted();
        }
    }
}
