/*
 * Asks for a new playlist name, prefilled with the current one, and sends the rename request
 * through PlaylistFactory on the io scheduler. Success and failure each show a toast on the main
 * thread. After that, the caller's BaseObserver<Playlist> receives the result, or a fresh
 * BaseObserver does when no observer was given.
 */
package com.sellenia.wamp.fragment.dialog;

import android.widget.Toast;

import com.sellenia.wamp.App;
import com.sellenia.wamp.R;
import com.sellenia.wamp.async.BaseObserver;
import com.sellenia.wamp.factory.PlaylistFactory;
import com.sellenia.wamp.model.Playlist;
import com.sellenia.wamp.rest.RestError;
import com.sellenia.wamp.util.ToastUtils;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class RenamePlaylistDialog extends EditTextDialog {

    private Playlist playlist;
    private BaseObserver<Playlist> observer;

    /**
     * The playlist must not be null, because its current name is read here to fill the field.
     */
    public RenamePlaylistDialog(Playlist playlist, BaseObserver<Playlist> observer) {
        super(App.getInstance().getString(R.string.rename),
                App.getInstance().getString(R.string.name),
                playlist.getPlaylistName());

        this.playlist = playlist;
        this.observer = observer;
    }

    /**
     * exists for reconstruction
     */
    public RenamePlaylistDialog() {
    }

    @Override
    protected void okClick(String newPlaylistName) {
        // Results are observed on the main thread so the toasts in doOnNext and doOnError run
        // there. Those side actions run before the subscriber's own callbacks.
        PlaylistFactory.getInstance().getRenamePlaylistObservable(playlist, newPlaylistName)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(new Action1<Playlist>() {
                    @Override
                    public void call(Playlist playlist) {
                        ToastUtils.show(R.string.playlist_renamed, Toast.LENGTH_SHORT);
                    }
                })
                .doOnError(new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        // A RestError flagged as a network error gets the network toast; every
                        // other failure gets the rename-failed text.
                        if (throwable instanceof RestError && ((RestError) throwable).isNetworkError()) {
                            ToastUtils.showNetworkError();
                        } else {
                            ToastUtils.show(R.string.could_not_rename_playlist, Toast.LENGTH_SHORT);
                        }
                    }
                })
                .subscribe(observer != null ? observer : new BaseObserver<Playlist>());
    }
}
