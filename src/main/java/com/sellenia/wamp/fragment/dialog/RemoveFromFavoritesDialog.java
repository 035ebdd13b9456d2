/*
 * Confirms removing an album, artist, playlist or track from favorites. On Remove, the runtime
 * type of the object picks the matching factory observable. The request runs on the io scheduler
 * and is delivered on the main thread to removeFromFavoritesObserver. That observer shows a toast
 * and forwards to the caller's BaseObserver<Boolean>: true followed by completion on success, or
 * the error on failure. Cancel reports false and completes without sending any request.
 */
package com.sellenia.wamp.fragment.dialog;

import android.widget.Toast;

import com.sellenia.wamp.R;
import com.sellenia.wamp.async.BaseObserver;
import com.sellenia.wamp.factory.AlbumFactory;
import com.sellenia.wamp.factory.ArtistFactory;
import com.sellenia.wamp.factory.PlaylistFactory;
import com.sellenia.wamp.factory.TrackFactory;
import com.sellenia.wamp.model.Album;
import com.sellenia.wamp.model.Artist;
import com.sellenia.wamp.model.Playlist;
import com.sellenia.wamp.model.Track;
import com.sellenia.wamp.rest.RestError;
import com.sellenia.wamp.util.StringUtils;
import com.sellenia.wamp.util.ToastUtils;

import retrofit.client.Response;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class RemoveFromFavoritesDialog extends PromptDialog {

    /**
     * Must be an Album, Artist, Playlist or Track. For any other type, or null, positiveClick
     * starts nothing.
     */
    private Object object;
    private BaseObserver<Boolean> observer;
    /**
     * All four request types share this observer. It turns the Response into true for the caller.
     */
    private BaseObserver<Response> removeFromFavoritesObserver = new BaseObserver<Response>() {
        @Override
        public void onCompleted() {
            if (observer != null) {
                observer.onCompleted();
            }
        }

        @Override
        public void onNext(Response response) {
            ToastUtils.show(R.string.removed_from_favorites, Toast.LENGTH_SHORT);

            if (observer != null) {
                observer.onNext(true);
            }
        }

        @Override
        public void onError(RestError e) {
            super.onError(e);

            // Only errors not already marked as handled get a toast: a network error gets the
            // shared network message, and anything else gets the remove-failed text. The caller's
            // observer is told about the error in every case.
            if (!e.isHandled()) {
                if (e.isNetworkError()) {
                    ToastUtils.showNetworkError();
                } else {
                    ToastUtils.show(R.string.could_not_remove_from_favorites, Toast.LENGTH_SHORT);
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
    public RemoveFromFavoritesDialog() {
    }

    public RemoveFromFavoritesDialog(Object object, BaseObserver<Boolean> observer) {
        super(StringUtils.getString(R.string.remove_from_favorites),
                StringUtils.getString(R.string.remove_from_favorites_prompt),
                StringUtils.getString(R.string.remove),
                StringUtils.getString(R.string.cancel));

        this.object = object;
        this.observer = observer;
    }

    @Override
    protected void positiveClick() {
        // Every branch subscribes the same way: the work runs on Schedulers.io(), and the results
        // come back on the main thread so the toasts and the caller's callbacks run on the UI
        // thread.
        if (object instanceof Album) {
            AlbumFactory.getInstance().getRemoveAlbumFromFavoritesObservable((Album) object)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(removeFromFavoritesObserver);
        } else if (object instanceof Artist) {
            ArtistFactory.getInstance().getRemoveArtistFromFavoritesObservable((Artist) object)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(removeFromFavoritesObserver);
        } else if (object instanceof Playlist) {
            PlaylistFactory.getInstance().getRemovePlaylistFromFavoritesObservable((Playlist) object)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(removeFromFavoritesObserver);
        } else if (object instanceof Track) {
            TrackFactory.getInstance().getRemoveTrackFromFavoritesObservable((Track) object)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(removeFromFavoritesObserver);
        }
    }

    @Override
    protected void negativeClick() {
        // This mirrors a finished request with the result false, so the caller receives onNext and
        // onCompleted whether the user confirms or cancels.
        if (observer != null) {
            observer.onNext(false);
            observer.onCompleted();
        }
    }
}
