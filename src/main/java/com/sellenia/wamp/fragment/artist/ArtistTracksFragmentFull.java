/*
 * Shows a paged list of one artist's tracks and serves as the view for ArtistTracksPresenter.
 * onCreate reads the artist id from the arguments and builds the presenter, a TrackArrayAdapter
 * wrapped by a PagingAdapter, and an EndlessScroller over that wrapper. The presenter feeds pages
 * back through addItems and the other CollectionView methods, and the scroller requests more
 * through onLoadMoreData. While resumed, it also listens on EventBusImpl for
 * MusicStateUpdatedEvent. onPause saves both the first visible row and its pixel offset, and
 * initView restores them.
 */
package com.sellenia.wamp.fragment.artist;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.sellenia.wamp.R;
import com.sellenia.wamp.adapter.PagingAdapter;
import com.sellenia.wamp.adapter.track.TrackArrayAdapter;
import com.sellenia.wamp.core.EventBusImpl;
import com.sellenia.wamp.event.MusicStateUpdatedEvent;
import com.sellenia.wamp.fragment.BaseFragment;
import com.sellenia.wamp.misc.EndlessScroller;
import com.sellenia.wamp.model.Track;
import com.sellenia.wamp.presenter.ArtistTracksPresenter;
import com.sellenia.wamp.util.PlaceholderUtils;
import com.sellenia.wamp.views.CollectionView;

import java.util.ArrayList;
import java.util.List;

public class ArtistTracksFragmentFull extends BaseFragment
        implements EndlessScroller.EndlessScrollerListener,
        CollectionView<Track> {
    public static final String TAG = ArtistTracksFragmentFull.class.getSimpleName();

    /**
     * Given to the presenter's constructor as its limit.
     */
    private static final int LIMIT = 20;

    @InjectView(R.id.listView)
    protected ListView mListView;
    @InjectView(R.id.progressBar)
    protected ProgressBar mProgressBar;

    ArtistTracksPresenter mArtistTracksPresenter;

    private TrackArrayAdapter<Track> mTracksAdapter;
    private PagingAdapter mPagingAdapter;
    private EndlessScroller mEndlessScroller;

    /**
     * Sets the inherited isStateFul flag, which also applies when the system recreates the
     * fragment through this constructor.
     */
    public ArtistTracksFragmentFull() {
        isStateFul = true;
    }

    /**
     * When a fragment already exists under TAG it is returned as is, whatever artistId is passed.
     * A new one is neither added nor committed here, so the caller must do that.
     */
    public static ArtistTracksFragmentFull getInstance(FragmentManager fm, int artistId) {
        ArtistTracksFragmentFull fragment = (ArtistTracksFragmentFull) fm.findFragmentByTag(TAG);

        if (fragment == null) {
            fragment = newInstance(artistId);
        }

        return fragment;
    }

    private static ArtistTracksFragmentFull newInstance(int artistId) {
        ArtistTracksFragmentFull fragment = new ArtistTracksFragmentFull();

        Bundle args = new Bundle();
        args.putInt("artist_id", artistId);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Yields 0 if the arguments lack the key.
        int artistId = getArguments().getInt("artist_id");

        mArtistTracksPresenter = new ArtistTracksPresenter(this, artistId, LIMIT);

        mTracksAdapter = new TrackArrayAdapter<>(getActivity(), true);
        // The list reads from this wrapper, so every content change is announced on mPagingAdapter
        // rather than on mTracksAdapter.
        mPagingAdapter = new PagingAdapter(getActivity(), mTracksAdapter);

        mEndlessScroller = new EndlessScroller(mPagingAdapter, this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.list_full, container, false);
        ButterKnife.inject(this, view);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Wiring the list first means the adapter and scroller are in place before loadBundleData
        // starts pushing data through the view methods.
        initView();

        // State kept by BaseFragment takes priority, and the system bundle is used only when that
        // state is null.
        Bundle bundle = fragmentInstanceState != null ? fragmentInstanceState : savedInstanceState;
        mArtistTracksPresenter.loadBundleData(bundle);
    }

    private void initView() {
        mListView.setAdapter(mPagingAdapter);
        mListView.setOnItemClickListener(this);
        mListView.setOnCreateContextMenuListener(this);
        mListView.setOnScrollListener(mEndlessScroller);

        // Restores both the row index and its offset from the top, so a partly scrolled row comes
        // back where it was.
        mListView.setSelectionFromTop(getFirstVisiblePosition(), getViewTop());
    }

    @Override
    public void onResume() {
        super.onResume();

        // Events that arrive while paused are missed, so the list is redrawn once on resume.
        EventBusImpl.register(this);

        mPagingAdapter.notifyDataSetChanged();
    }

    @Override
    public void onPause() {
        super.onPause();

        EventBusImpl.unregister(this);

        // Positions are taken while the list still exists, and initView reads them back.
        saveListViewPositions();
    }

    private void saveListViewPositions() {
        putFirstVisiblePosition(mListView.getFirstVisiblePosition());
        // The first child is the topmost visible row, and putViewTop receives the view itself.
        putViewTop(mListView.getChildAt(0));
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        AdapterView.AdapterContextMenuInfo adapterMenuInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
        // The position indexes the inner track adapter directly.
        Track track = mTracksAdapter.getItem(adapterMenuInfo.position);

        mArtistTracksPresenter.onCreateContextMenu(menu, getActivity().getMenuInflater(), track, getUniqueGroupId());
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Every fragment sees every context item, so this one only handles its own group and
        // returns false so other fragments can claim the rest.
        if (item.getGroupId() != getUniqueGroupId()) {
            return false;
        }

        AdapterView.AdapterContextMenuInfo adapterMenuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        Track track = mTracksAdapter.getItem(adapterMenuInfo.position);

        return mArtistTracksPresenter.onContextItemSelected(item, getActivity(), track);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // Sends the tapped track and all tracks after it; with 20 loaded and position 15, tracks
        // 15 to 19 are sent. The subList is copied so the list passed on does not depend on later
        // adapter changes.
        List<Track> tracksToPlay = new ArrayList<>(mTracksAdapter.getAllItems().subList(position, mTracksAdapter.getCount()));
        mArtistTracksPresenter.onItemClick(tracksToPlay);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Lets the presenter release its resources after the fragment's own teardown.
        mArtistTracksPresenter.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back by loadBundleData in onActivityCreated.
        mArtistTracksPresenter.saveBundleData(outState);
    }

    public void onEventMainThread(MusicStateUpdatedEvent event) {
        // Redraws the rows through the wrapper the list is bound to.
        mPagingAdapter.notifyDataSetChanged();
    }

    @Override
    public String getUniqueFragmentId() {
        // For example, a base id "frag" and a presenter id "3" give "frag_3".
        return String.format("%s_%s", super.getUniqueFragmentId(), mArtistTracksPresenter.getUniqueId());
    }

    @Override
    public void onLoadMoreData() {
        // Called by the scroller, which holds this fragment as its listener.
        mArtistTracksPresenter.loadMore();
    }

    @Override
    public void addItems(List<Track> tracks) {
        // Appends the page to the existing tracks, then refreshes the wrapper, because the list
        // reads from the wrapper.
        mTracksAdapter.addAll(tracks);
        mPagingAdapter.notifyDataSetChanged();
    }

    @Override
    public void setAllDataLoaded() {
        // Tells the scroller that no further pages exist.
        mEndlessScroller.setFinished(true);
    }

    @Override
    public void setDoneLoading() {
        // Resets the scroller's loading flag so the next page can be requested.
        mEndlessScroller.setLoading(false);
    }

    @Override
    public void showLoading() {
        // Hides the list while the spinner shows, and hideLoading reverses it.
        mListView.setVisibility(View.GONE);
        mProgressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideLoading() {
        mListView.setVisibility(View.VISIBLE);
        mProgressBar.setVisibility(View.GONE);
    }

    @Override
    public void showError(String errorMessage) {
        // Builds a placeholder over the list, using the inherited mPlaceholderContainer, that
        // shows the presenter's message.
        new PlaceholderUtils.Builder(mListView, mPlaceholderContainer)
                .setText(errorMessage)
                .show();
    }

    @Override
    public void showNetworkError() {
        // Same as showError, but with the network_error string and an icon character.
        new PlaceholderUtils.Builder(mListView, mPlaceholderContainer)
                .setText(R.string.network_error)
                .setIcon('i')
                .show();
    }
}
