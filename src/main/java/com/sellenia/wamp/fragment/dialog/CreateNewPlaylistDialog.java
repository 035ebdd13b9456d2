/*
 * Asks for a playlist name and, on OK, creates the playlist in the background, reports the result
 * by toast and forwards success or cancellation to an optional listener. The listener is a plain
 * field that callers attach with setListener and detach with removeListener; while it is null,
 * results appear only as toasts.
 */
package com.sellenia.wamp.fragment.dialog;

import android.widget.Toast;

import com.sellenia.wamp.R;
import com.sellenia.wamp.async.BaseObserver;
import com.sellenia.wamp.factory.PlaylistFactory;
import com.sellenia.wamp.interfaces.CreateNewPlaylistListener;
import com.sellenia.wamp.model.Playlist;
import com.sellenia.wamp.rest.RestError;
import com.sellenia.wamp.util.StringUtils;
import com.sellenia.wamp.util.ToastUtils;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class CreateNewPlaylistDialog extends EditTextDialog {
    public static final String TAG = "createNewPlaylistDialog";

    private CreateNewPlaylistListener listener;

    public CreateNewPlaylistDialog(String initialEditText) {
        super(StringUtils.getString(R.string.create_new_playlist), StringUtils.getString(R.string.name), initialEditText);
    }

    @SuppressWarnings("unused")
    public CreateNewPlaylistDialog() {}

    public void setListener(CreateNewPlaylistListener listener) {
        this.listener = listener;
    }

    public void removeListener() {
        listener = null;
    }

    @Override
    protected void okClick(String editText) {
        // Creation runs on the io scheduler and the callbacks on the main thread; the name is
        // passed on exactly as received, without trimming.
        PlaylistFactory.getInstance().getCreateNewPlaylistObservable(editText)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BaseObserver<Playlist>() {
                    @Override
                    public void onNext(Playlist playlist) {
                        ToastUtils.show(R.string.new_playlist_created, Toast.LENGTH_SHORT);
                        // The listener is read when the result arrives, so one removed by
                        // removeListener in the meantime is not called.
                        if (listener != null) {
                            listener.onNewPlaylistCreated(playlist);
                        }
                    }

                    @Override
                    public void onError(RestError e) {
                        super.onError(e);
                        // Errors already marked handled get no toast; the rest get the network
                        // toast when isNetworkError is true, otherwise the generic
                        // creation-failure toast.
                        if (!e.isHandled()) {
                            if (e.isNetworkError()) {
                                ToastUtils.showNetworkError();
                            } else {
                                ToastUtils.show(R.string.could_not_create_new_playlist, Toast.LENGTH_SHORT);
                            }
                        }
                    }
                });
    }

    @Override
    protected void cancelClick() {
        if (listener != null) {
            listener.onNewPlaylistCanceled();
        }
    }
}
