/*
 * Shows one artist's videos as an endless, scrollable grid, fetching pages of up to VIDEOS_LIMIT
 * videos for the artist id taken from the arguments. The id is read in loadBundleData, included in
 * the fragment's unique id, and written back to the saved state under the same key.
 */
package com.sellenia.wamp.fragment;

import android.os.Bundle;

import com.sellenia.wamp.R;
import com.sellenia.wamp.factory.ArtistFactory;
import com.sellenia.wamp.factory.MiscFactory;
import com.sellenia.wamp.util.StringUtils;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class ArtistVideosFragment extends VideosFragment
{
    private static final int VIDEOS_LIMIT = 20;
    private int mArtistId;

    public static ArtistVideosFragment newInstance(int artistId)
    {
        ArtistVideosFragment f = new ArtistVideosFragment();

        Bundle args = new Bundle();
        args.putInt("artist_id", artistId);
        args.putBoolean("endless", true);
        args.putInt("limit", VIDEOS_LIMIT);
        args.putBoolean("scrollable", true);
        f.setArguments(args);

        return f;
    }

    @Override
    public String getPlaceholderText()
    {
        return StringUtils.getString(R.string.no_artist_videos);
    }

    @Override
    public String getUniqueFragmentId()
    {
        // With artist 7 and both flags true, the format yields the base id followed by
        // "__7_true_true": one underscore from the pattern and one from the second argument.
        return String.format("%s_%s", super.getUniqueFragmentId(), "_" + mArtistId + "_" + mEndless + "_" + mScrollable);
    }

    @Override
    protected void initView()
    {
        super.initView();

        //todo: landscape analog handling
        if (MiscFactory.getInstance().isLandscape())
        {
            mGridView.setNumColumns(getResources().getInteger(R.integer.dual_pane_grid_num_columns));
        }
    }

    @Override
    protected void loadBundleData(Bundle args)
    {
        super.loadBundleData(args);
        // The id is read under the same "artist_id" key that newInstance and onSaveInstanceState
        // write.
        mArtistId = args.getInt("artist_id");
    }

    @Override
    protected void loadData()
    {
        // The request runs on the io scheduler and its results are delivered on the main thread to
        // the shared list observer; the subscription is kept in mSubscription.
        mSubscription = ArtistFactory.getInstance().getVideosObservable(mArtistId, mOffset, mLimit)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(mJsonListObserver);
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putInt("artist_id", mArtistId);
    }
}
