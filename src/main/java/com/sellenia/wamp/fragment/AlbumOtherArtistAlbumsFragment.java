/*
 * Lists an artist's other albums in the album grid, fetched by artist id with the "ALBUMS" type in
 * pages of mOffset and mLimit. Before each page reaches setData, the album whose id equals
 * mAlbumId is removed from it. The ids come from the arguments through loadBundleData. Failures
 * show either a network-error placeholder or the "no other albums" text.
 */
package com.sellenia.wamp.fragment;

import android.os.Bundle;
import android.view.View;

import com.sellenia.wamp.R;
import com.sellenia.wamp.async.BaseObserver;
import com.sellenia.wamp.factory.ArtistFactory;
import com.sellenia.wamp.model.Album;
import com.sellenia.wamp.model.JsonList;
import com.sellenia.wamp.rest.RestError;
import com.sellenia.wamp.util.PlaceholderUtils;

import java.util.Iterator;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class AlbumOtherArtistAlbumsFragment extends AlbumsFragment {
    private static final String ARG_ALBUM_ID = "albumId";
    private static final String ARG_ARTIST_ID = "artistId";

    public static final String TAG = AlbumOtherArtistAlbumsFragment.class.getSimpleName();
    private int mAlbumId;
    private int mArtistId;

    /**
     * Of these arguments, only the album id, the artist id and dualPane are read back in this
     * class.
     */
    public static AlbumOtherArtistAlbumsFragment newInstance(int artistId, int albumId, boolean endless, boolean scrollable, int limit, boolean dualPane)
    {
        AlbumOtherArtistAlbumsFragment fragment = new AlbumOtherArtistAlbumsFragment();
        Bundle args = new Bundle();

        args.putInt(ARG_ALBUM_ID, albumId);
        args.putInt(ARG_ARTIST_ID, artistId);
        args.putBoolean("dualPane", dualPane);
        args.putBoolean("endless", endless);
        args.putInt("limit", limit);
        args.putBoolean("scrollable", scrollable);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Only the artist id and dualPane are saved here; the album id is not.
        outState.putInt(ARG_ARTIST_ID, mArtistId);
        outState.putBoolean("dualPane", mDualPane);
    }

    @Override
    public String getPlaceholderText()
    {
        return getString(R.string.no_artist_other_albums);
    }

    @Override
    public String getSectionName()
    {
        return "Other";
    }

    @Override
    public String getUniqueFragmentId()
    {
        // With a base id "F", artist 12, endless true and scrollable false, the result is
        // "F__12_true_false"; the double underscore comes from the format and the leading "_".
        return String.format("%s_%s",
                super.getUniqueFragmentId(),
                "_" + mArtistId + "_" + mEndless + "_" + mScrollable);
    }

    @Override
    protected void loadBundleData(Bundle bundle)
    {
        super.loadBundleData(bundle);

        // A missing key yields 0, and the filter in onNext only runs for ids above 0.
        mAlbumId = bundle.getInt(ARG_ALBUM_ID);
        mArtistId = bundle.getInt(ARG_ARTIST_ID);
        mDualPane = bundle.getBoolean("dualPane");
    }

    @Override
    protected void loadData()
    {
        mSubscription = ArtistFactory.getInstance().getAlbumsObservable(mArtistId, "ALBUMS", mOffset, mLimit).
                subscribeOn(Schedulers.io()).
                observeOn(AndroidSchedulers.mainThread()).
                subscribe(new BaseObserver<JsonList<Album>>() {
                    @Override
                    public void onNext(JsonList<Album> jsonList)
                    {
                        // leave the current album out of the list
                        if (mAlbumId > 0 && jsonList != null && jsonList.getItems() != null) {
                            for (Iterator<Album> iterator = jsonList.getItems().iterator(); iterator.hasNext(); ) {
                                Album album = iterator.next();
                                if (album.getAlbumId() == mAlbumId) {
                                    iterator.remove();
                                    break;
                                }
                            }
                        }
                        // The page is passed on even when it is null or has no items.
                        setData(jsonList);
                    }

                    @Override
                    public void onError(RestError e)
                    {
                        super.onError(e);
                        // e is dereferenced here, so this branch needs a non-null error.
                        if (e.isNetworkError())
                        {
                            new PlaceholderUtils.Builder(mGridView, mPlaceholderContainer).
                                    setText(R.string.network_error).
                                    setIcon('i').
                                    show();
                        }
                        else
                        {
                            new PlaceholderUtils.Builder(mGridView, mPlaceholderContainer).
                                    setText(getPlaceholderText()).
                                    show();
                        }

                        // The progress bar is hidden in both error cases.
                        mProgressBar.setVisibility(View.GONE);
                    }
                });
    }
}
