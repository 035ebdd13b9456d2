/*
 * Confirms removing the track at a given index from a playlist. On Remove, it shows a progress
 * dialog and runs the factory's removal observable on the io scheduler, observed on the main
 * thread. There, side actions dismiss the progress dialog and show a toast before the caller's
 * BaseObserver<Integer> receives the result.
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

public class RemoveFromPlaylistDialog extends PromptDialog {

    private Playlist playlist;
    private int index;
    private BaseObserver<Integer> observer;

    /**
     * The index is passed unchanged to getRemoveTrackFromPlaylistObservable, and its meaning and
     * range are set there.
     */
    public RemoveFromPlaylistDialog(Playlist playlist, int index, BaseObserver<Integer> observer) {
        super(StringUtils.getString(R.string.remove_from_playlist),
                StringUtils.getString(R.string.remove_from_playlist_prompt),
                StringUtils.getString(R.string.remove),
                StringUtils.getString(R.string.cancel));

        this.playlist = playlist;
        this.index = index;
        this.observer = observer;
    }

    /**
     * exists for reconstruction
     */
    public RemoveFromPlaylistDialog() {
    }

    @Override
    protected void positiveClick() {
        // The progress dialog is shown before subscribing, so it is on screen for the whole
        // request.
        DialogFragment progressDialog = DialogFactory.getInstance().
                showProgressDialog(getActivity().getSupportFragmentManager(), R.string.deleting_track_from_playlist);
        // doOnTerminate runs on both completion and error, so ActionDismissDialog receives the
        // progress dialog in either outcome. Because of observeOn, doOnNext and doOnError run on
        // the main thread before the observer's own callbacks.
        PlaylistFactory.getInstance().getRemoveTrackFromPlaylistObservable(playlist, index)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnTerminate(new ActionDismissDialog(progressDialog))
                .doOnNext(new Action1<Integer>() {
                    @Override
                    public void call(Integer integer) {
                        ToastUtils.show(R.string.track_removed_from_playlist, Toast.LENGTH_SHORT);
                    }
                })
                .doOnError(new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        // Only a RestError flagged as a network error gets the network toast. Any
                        // other Throwable, including exceptions that are not RestError, gets the
                        // generic failure text.
                        if (throwable instanceof RestError && ((RestError) throwable).isNetworkError()) {
                            ToastUtils.showNetworkError();
                        } else {
                            ToastUtils.show(R.string.could_not_remove_track_from_playlist, Toast.LENGTH_SHORT);
                        }
                    }
                })
                .subscribe(observer);
    }
}
