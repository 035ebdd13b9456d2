/*
 * Pages through one artist's albums in a scrolling grid, with an ArtistAlbumsPresenter doing the
 * loading. onCreate builds that presenter from the artist id and album filter in the arguments. It
 * also chains the album adapter, a paging adapter that wraps it, and an endless scroller over the
 * paging adapter. onActivityCreated wires up the grid and asks the presenter to load from
 * whichever saved state exists. The scroller triggers onLoadMoreData, and the CollectionView
 * methods let outside code add albums, end loading, show or hide the spinner, or show an error
 * placeholder. The first visible grid position is stored on pause and restored when the view is
 * set up.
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
import android.widget.GridView;
import android.widget.ProgressBar;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.sellenia.wamp.R;
import com.sellenia.wamp.adapter.AlbumArrayAdapter;
import com.sellenia.wamp.adapter.PagingAdapter;
import com.sellenia.wamp.fragment.BaseFragment;
import com.sellenia.wamp.misc.EndlessScroller;
import com.sellenia.wamp.model.Album;
import com.sellenia.wamp.presenter.ArtistAlbumsPresenter;
import com.sellenia.wamp.util.PlaceholderUtils;
import com.sellenia.wamp.views.CollectionView;

import java.util.List;

public class ArtistAlbumsFragmentFull extends BaseFragment implements EndlessScroller.EndlessScrollerListener,
        CollectionView<Album> {
    /**
     * This is passed to the presenter as its limit; the fragment does not read it anywhere else.
     */
    private static final int LIMIT = 20;
    public static final String TAG = ArtistAlbumsFragmentFull.class.getSimpleName();
    private AlbumArrayAdapter<Album> mAlbumsAdapter;
    ArtistAlbumsPresenter mArtistAlbumsPresenter;
    private EndlessScroller mEndlessScroller;
    private PagingAdapter mPagingAdapter;

    @InjectView(R.id.gridView)
    protected GridView mGridView;

    @InjectView(R.id.progressBar)
    protected ProgressBar mProgressBar;

    public ArtistAlbumsFragmentFull() {
        // Set in the constructor so the flag is in place before any lifecycle callback runs.
        isStateFul = true;
    }

    /**
     * Unlike the compact fragment, this only finds or creates the fragment and commits no
     * transaction, so the caller must add it. The lookup uses the plain TAG, so an existing
     * fragment is returned whatever artist id is passed.
     */
    public static ArtistAlbumsFragmentFull getInstance(FragmentManager fm, int artistId, String albumFilter) {
        ArtistAlbumsFragmentFull fragment = (ArtistAlbumsFragmentFull) fm.findFragmentByTag(TAG);
        if (fragment == null) {
            fragment = newInstance(artistId, albumFilter);
        }
        return fragment;
    }

    private static ArtistAlbumsFragmentFull newInstance(int artistId, String albumFilter) {
        ArtistAlbumsFragmentFull fragment = new ArtistAlbumsFragmentFull();
        Bundle arguments = new Bundle();
        arguments.putInt("artist_id", artistId);
        arguments.putString("album_filter", albumFilter);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The keys must match those written in newInstance; if the arguments lack them, the artist
        // id reads as 0 and the filter as null.
        int artistId = getArguments().getInt("artist_id");
        String albumFilter = getArguments().getString("album_filter");
        mArtistAlbumsPresenter = new ArtistAlbumsPresenter(this, artistId, albumFilter, LIMIT);
        mAlbumsAdapter = new AlbumArrayAdapter<>(getActivity());
        // The grid shows mPagingAdapter, but items are added to the wrapped mAlbumsAdapter, and
        // album lookups by position also go there.
        mPagingAdapter = new PagingAdapter(getActivity(), mAlbumsAdapter);
        mEndlessScroller = new EndlessScroller(mPagingAdapter, this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View layoutView = inflater.inflate(R.layout.grid_full, container, false);
        ButterKnife.inject(this, layoutView);
        return layoutView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initView();
        // BaseFragment's fragmentInstanceState takes precedence over the system bundle; on a first
        // start both may be null, and the presenter then receives null.
        Bundle bundle = fragmentInstanceState != null ? fragmentInstanceState : savedInstanceState;
        mArtistAlbumsPresenter.loadBundleData(bundle);
    }

    private void initView() {
        mGridView.setAdapter(mPagingAdapter);
        mGridView.setOnItemClickListener(this);
        mGridView.setOnCreateContextMenuListener(this);
        mGridView.setOnScrollListener(mEndlessScroller);
        // Restores the position that onPause stored with putFirstVisiblePosition.
        mGridView.setSelection(getFirstVisiblePosition());
    }

    @Override
    public void onPause() {
        super.onPause();
        // The grid is still bound at this point, so its current first visible position can be
        // saved for initView to restore.
        putFirstVisiblePosition(mGridView.getFirstVisiblePosition());
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        AdapterView.AdapterContextMenuInfo adapterMenuInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
        // The position is looked up in mAlbumsAdapter, the adapter that the grid's mPagingAdapter
        // wraps.
        Album album = mAlbumsAdapter.getItem(adapterMenuInfo.position);
        mArtistAlbumsPresenter.onCreateContextMenu(menu, getActivity().getMenuInflater(), album, getUniqueGroupId());
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Every fragment receives context item selections, so items from another group return
        // false and are left to other fragments.
        if (item.getGroupId() == getUniqueGroupId()) {
            AdapterView.AdapterContextMenuInfo adapterMenuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            Album album = mAlbumsAdapter.getItem(adapterMenuInfo.position);
            return mArtistAlbumsPresenter.onContextItemSelected(item, getActivity(), album);
        } else {
            return false;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        Album album = mAlbumsAdapter.getItem(position);
        mArtistAlbumsPresenter.onItemClick(album, getActivity());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The presenter is told only after the base class has finished its own teardown.
        mArtistAlbumsPresenter.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The presenter writes its state into the same bundle that loadBundleData reads in
        // onActivityCreated.
        mArtistAlbumsPresenter.saveBundleData(outState);
    }

    @Override
    public String getUniqueFragmentId() {
        return String.format("%s_%s", super.getUniqueFragmentId(),
                mArtistAlbumsPresenter.getUniqueId());
    }

    @Override
    public void onLoadMoreData() {
        // Called by mEndlessScroller, which was given this fragment as its listener in onCreate.
        mArtistAlbumsPresenter.loadMore();
    }

    @Override
    public void addItems(List<Album> albums) {
        mAlbumsAdapter.addAll(albums);
        // The grid watches mPagingAdapter rather than the album adapter, so the wrapper must be
        // notified after the albums are added.
        mPagingAdapter.notifyDataSetChanged();
    }

    @Override
    public void setAllDataLoaded() {
        // Marks the scroller finished once no more albums remain to load.
        mEndlessScroller.setFinished(true);
    }

    @Override
    public void setDoneLoading() {
        // Clears the scroller's loading flag once the current load has completed.
        mEndlessScroller.setLoading(false);
    }

    @Override
    public void showLoading() {
        // GONE rather than INVISIBLE, so whichever view is hidden takes up no layout space.
        mGridView.setVisibility(View.GONE);
        mProgressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideLoading() {
        mGridView.setVisibility(View.VISIBLE);
        mProgressBar.setVisibility(View.GONE);
    }

    @Override
    public void showError(String errorMessage) {
        // The placeholder is built against the grid and BaseFragment's mPlaceholderContainer,
        // using the caller's message as its text.
        new PlaceholderUtils.Builder(mGridView, mPlaceholderContainer)
                .setText(errorMessage).show();
    }

    @Override
    public void showNetworkError() {
        // Unlike showError, this uses a fixed string resource and the icon character 'i'.
        new PlaceholderUtils.Builder(mGridView, mPlaceholderContainer)
                .setText(R.string.network_error).setIcon('i').show();
    }
}
