/*
 * Shows a playlist's description, fetching the playlist by uuid from PlaylistFactory on an I/O
 * thread when none was restored from saved state. setContent needs both a built view and a set
 * playlist, and it runs from onActivityCreated and again from the fetch result, so whichever
 * arrives last shows the content. A non-empty description is shown as a spannable with clickable
 * links; an empty description or a failed fetch shows a placeholder. The playlist is saved into
 * the instance state so a recreated fragment skips the fetch.
 */
package com.sellenia.wamp.fragment.playlist;

import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sellenia.wamp.R;
import com.sellenia.wamp.async.BaseObserver;
import com.sellenia.wamp.factory.PlaylistFactory;
import com.sellenia.wamp.fragment.BaseFragment;
import com.sellenia.wamp.misc.Utils;
import com.sellenia.wamp.model.Playlist;
import com.sellenia.wamp.rest.RestError;
import com.sellenia.wamp.util.PlaceholderUtils;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class PlaylistDescriptionFragment extends BaseFragment {
    private static String ARG_UUID = "uuid";
    private boolean mIsViewInited;
    private boolean mIsPlaylistSet;
    private TextView mPlaylistDescription;
    private Subscription mSubscription;
    private Playlist mPlaylist;
    /**
     * Comes from the arguments set in newInstance and is only used to fetch the playlist.
     */
    private String mUuid;

    public static PlaylistDescriptionFragment newInstance(String uuid) {
        PlaylistDescriptionFragment fragment = new PlaylistDescriptionFragment();

        Bundle args = new Bundle();
        args.putString(ARG_UUID, uuid);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            mUuid = getArguments().getString(ARG_UUID);
        }

        // A non-null result means a playlist was restored, so setContent may run at once and
        // onResume does not fetch.
        mPlaylist = Playlist.fromBundle(savedInstanceState);
        if (mPlaylist != null) {
            mIsPlaylistSet = true;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Fetches only while no playlist is restored or loaded and no fetch is pending.
        if (mPlaylist == null && (mSubscription == null || mSubscription.isUnsubscribed())) {
            // Work runs on the I/O scheduler and results are delivered on the main thread, so the
            // callbacks can touch views.
            mSubscription = PlaylistFactory.getInstance().getPlaylistObservable(mUuid)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new BaseObserver<Playlist>() {
                        @Override
                        public void onNext(Playlist playlist) {
                            mPlaylist = playlist;
                            // Marks the playlist as set even if it is null, so setContent still
                            // runs and shows the no-description placeholder.
                            mIsPlaylistSet = true;
                            setContent();
                        }

                        @Override
                        public void onError(RestError e) {
                            super.onError(e);

                            // A network failure shows the network-error text with an icon; any
                            // other error is shown like a missing description.
                            if (e.isNetworkError()) {
                                new PlaceholderUtils.Builder(mPlaylistDescription, mPlaceholderContainer)
                                        .setText(R.string.network_error)
                                        .setIcon('i')
                                        .show();
                            } else {
                                new PlaceholderUtils.Builder(mPlaylistDescription, mPlaceholderContainer)
                                        .setText(R.string.no_playlist_description)
                                        .show();
                            }
                        }
                    });
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Unsubscribing stops a pending fetch from calling back into a destroyed fragment.
        if(mSubscription != null && !mSubscription.isUnsubscribed()) {
            mSubscription.unsubscribe();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.playlist_description, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        initView();
        setContent();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saving the playlist lets onCreate restore it and skip the fetch after recreation.
        Playlist.toBundle(outState, mPlaylist);
    }

    private void initView() {
        mPlaylistDescription = (TextView) getView().findViewById(R.id.playlistDescription);
        mPlaylistDescription.setVisibility(View.GONE);
        mIsViewInited = true;
    }

    private void setContent() {
        // isAdded guards the getActivity call below when a late fetch result arrives.
        if (mIsViewInited && mIsPlaylistSet && isAdded()) {
            // A null playlist, a null description and an empty description all lead to the
            // placeholder.
            if (mPlaylist != null && mPlaylist.getDesc() != null && !mPlaylist.getDesc().equals("")) {
                mPlaylistDescription.setText(Utils.getPlaylistDescriptionSpannableString(mPlaylist.getDesc(), getActivity()));
                // LinkMovementMethod makes the link spans in the text respond to taps.
                mPlaylistDescription.setMovementMethod(LinkMovementMethod.getInstance());

                PlaceholderUtils.hide(mPlaylistDescription, mPlaceholderContainer);
            } else {
                new PlaceholderUtils.Builder(mPlaylistDescription, mPlaceholderContainer)
                        .setText(R.string.no_playlist_description)
                        .show();
            }
        }
    }
}
