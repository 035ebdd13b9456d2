package com.sellenia.wamp.fragment.nowPlaying;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.sellenia.wamp.R;
import com.sellenia.wamp.cache.ArtworkCache;
import com.sellenia.wamp.fragment.BaseFragment;
import com.sellenia.wamp.model.Track;
import com.sellenia.wamp.util.ImageUtils;
import com.sellenia.wamp.util.ViewUtils;

/**
 * One page of the Now Playing artwork pager: the album artwork of one play-queue track, as a
 * square of the Now Playing artwork size. A tap shows or hides the overlay through the host
 * activity.
 */
public class NowPlayingArtworkFragment extends BaseFragment {
    public static final String TAG = NowPlayingArtworkFragment.class.getSimpleName();

    private OnNowPlayingOverlayToggleListener mListener;
    private Track mTrack;
    private ImageView mArtwork;

    /**
     * A null track (no queue entry at that index) gives a page with the placeholder only.
     */
    public static NowPlayingArtworkFragment newInstance(Track track) {
        NowPlayingArtworkFragment fragment = new NowPlayingArtworkFragment();

        Bundle args = new Bundle();
        Track.toBundle(args, track);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            mListener = (OnNowPlayingOverlayToggleListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.getClass().getSimpleName() + " must implement " + OnNowPlayingOverlayToggleListener.class.getSimpleName());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Read from the arguments, so the track survives the pager re-creating the page.
        mTrack = Track.fromBundle(getArguments());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.now_playing_artwork, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        int size = ArtworkCache.getInstance().getNowPlayingArtworkViewSize();

        mArtwork = (ImageView) getView().findViewById(R.id.artwork);
        ViewUtils.setSize(mArtwork, size, size);
        mArtwork.setOnClickListener(this);

        if (mTrack != null) {
            ImageUtils.loadTrackImage(mTrack, size)
                    .fit()
                    .placeholder(R.drawable.album_placeholder_medium)
                    .into(mArtwork);
        } else {
            ImageUtils.loadImageResource(R.drawable.album_placeholder_medium)
                    .fit()
                    .into(mArtwork);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.equals(mArtwork)) {
            mListener.toggleOverlay();
        } else {
            super.onClick(v);
        }
    }

    /**
     * Implemented by the activity that hosts the Now Playing overlay.
     */
    public interface OnNowPlayingOverlayToggleListener {
        void toggleOverlay();
    }
}
