/*
 * Shows a paged grid of artists similar to one artist and serves as the view for
 * ArtistSimilarArtistsPresenter. The artist id goes from getInstance into the arguments bundle and
 * is read in onCreate. onCreate builds the presenter, an ArtistArrayAdapter wrapped by a
 * PagingAdapter, and an EndlessScroller over that wrapper. The presenter pushes results and
 * loading state back through the CollectionView methods, and the scroller asks for more through
 * onLoadMoreData. Grid position is saved in onPause and restored in initView, and presenter state
 * round-trips through saveBundleData and loadBundleData.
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
import com.sellenia.wamp.adapter.ArtistArrayAdapter;
import com.sellenia.wamp.adapter.PagingAdapter;
import com.sellenia.wamp.fragment.BaseFragment;
import com.sellenia.wamp.misc.EndlessScroller;
import com.sellenia.wamp.model.Artist;
import com.sellenia.wamp.presenter.ArtistSimilarArtistsPresenter;
import com.sellenia.wamp.util.PlaceholderUtils;
import com.sellenia.wamp.views.CollectionView;

import java.util.List;

public class ArtistSimilarArtistsFragmentFull extends BaseFragment
        implements EndlessScroller.EndlessScrollerListener,
                   CollectionView<Artist> {
    public static final String TAG = ArtistSimilarArtistsFragmentFull.class.getSimpleName();

    /**
     * Passed to the presenter's constructor as its limit.
     */
    private static final int LIMIT = 20;

    @InjectView(R.id.gridView) protected GridView mGridView;
    @InjectView(R.id.progressBar) protected ProgressBar mProgressBar;

    ArtistSimilarArtistsPresenter mArtistSimilarArtistsPresenter;

    private ArtistArrayAdapter<Artist> mArtistsAdapter;
    private PagingAdapter mPagingAdapter;
    private EndlessScroller mEndlessScroller;

    /**
     * Sets the inherited isStateFul flag on every instance, including ones the system recreates
     * through this no-argument constructor.
     */
    public ArtistSimilarArtistsFragmentFull() {
        isStateFul = true;
    }

    /**
     * Reuses the fragment already registered under TAG and ignores artistId in that case.
     * Otherwise it builds a new one, but neither adds nor commits it, so the caller must place it
     * with a transaction.
     */
    public static ArtistSimilarArtistsFragmentFull getInstance(FragmentManager fm, int artistId) {
        ArtistSimilarArtistsFragmentFull fragment = (ArtistSimilarArtistsFragmentFull) fm.findFragmentByTag(TAG);

        if (fragment == null) {
            fragment = newInstance(artistId);
        }

        return fragment;
    }

    /**
     * The id is stored in the arguments rather than a field, because arguments survive the system
     * recreating the fragment.
     */
    private static ArtistSimilarArtistsFragmentFull newInstance(int artistId) {
        ArtistSimilarArtistsFragmentFull fragment = new ArtistSimilarArtistsFragmentFull();

        Bundle args = new Bundle();
        args.putInt("artist_id", artistId);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // If the key is absent, getInt yields 0.
        int artistId = getArguments().getInt("artist_id");

        mArtistSimilarArtistsPresenter = new ArtistSimilarArtistsPresenter(this, artistId, LIMIT);

        mArtistsAdapter = new ArtistArrayAdapter<>(getActivity());
        // The grid is bound to this wrapper rather than to mArtistsAdapter, so list changes have
        // to be announced on mPagingAdapter.
        mPagingAdapter = new PagingAdapter(getActivity(), mArtistsAdapter);

        mEndlessScroller = new EndlessScroller(mPagingAdapter, this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.grid_full, container, false);
        ButterKnife.inject(this, view);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Views are wired before the presenter loads, so anything it pushes back through addItems
        // or showLoading lands on a grid that is already set up.
        initView();

        // A state bundle kept by BaseFragment wins over the system's savedInstanceState whenever
        // it is non-null.
        Bundle bundle = fragmentInstanceState != null ? fragmentInstanceState : savedInstanceState;
        mArtistSimilarArtistsPresenter.loadBundleData(bundle);
    }

    private void initView() {
        // Removes padding and cell gaps so tiles sit edge to edge.
        mGridView.setPadding(0, 0, 0, 0);
        mGridView.setHorizontalSpacing(0);
        mGridView.setVerticalSpacing(0);

        mGridView.setAdapter(mPagingAdapter);
        mGridView.setOnItemClickListener(this);
        mGridView.setOnCreateContextMenuListener(this);
        mGridView.setOnScrollListener(mEndlessScroller);

        // Restores the position that onPause stored through putFirstVisiblePosition.
        mGridView.setSelection(getFirstVisiblePosition());
    }

    @Override
    public void onPause() {
        super.onPause();
        putFirstVisiblePosition(mGridView.getFirstVisiblePosition());
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // The reported position indexes mArtistsAdapter directly, so the tapped artist is fetched
        // from the inner adapter.
        AdapterView.AdapterContextMenuInfo adapterMenuInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
        Artist artist = mArtistsAdapter.getItem(adapterMenuInfo.position);

        mArtistSimilarArtistsPresenter.onCreateContextMenu(menu, getActivity().getMenuInflater(), artist, getUniqueGroupId());
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Every fragment in the activity gets this call, so items from other fragments' menus are
        // rejected by group id, and returning false lets the others handle them.
        if (item.getGroupId() != getUniqueGroupId()) {
            return false;
        }

        AdapterView.AdapterContextMenuInfo adapterMenuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        Artist artist = mArtistsAdapter.getItem(adapterMenuInfo.position);

        return mArtistSimilarArtistsPresenter.onContextItemSelected(item, getActivity(), artist);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        Artist artist = mArtistsAdapter.getItem(position);
        mArtistSimilarArtistsPresenter.onItemClick(artist, getActivity());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Runs after the fragment's own teardown, so the presenter is released last.
        mArtistSimilarArtistsPresenter.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Whatever is written here comes back through loadBundleData in onActivityCreated.
        mArtistSimilarArtistsPresenter.saveBundleData(outState);
    }

    @Override
    public String getUniqueFragmentId() {
        // Joins the base id and the presenter's id with an underscore; for example, "frag" and "7"
        // give "frag_7".
        return String.format("%s_%s", super.getUniqueFragmentId(), mArtistSimilarArtistsPresenter.getUniqueId());
    }

    @Override
    public void onLoadMoreData() {
        // Callback from mEndlessScroller, which was given this fragment as its listener.
        mArtistSimilarArtistsPresenter.loadMore();
    }

    @Override
    public void addItems(List<Artist> items) {
        // New artists are appended after the existing ones, then the wrapper the grid reads from
        // is refreshed.
        mArtistsAdapter.addAll(items);
        mPagingAdapter.notifyDataSetChanged();
    }

    @Override
    public void setAllDataLoaded() {
        // Marks the scroller finished once the presenter reports that no more data is available.
        mEndlessScroller.setFinished(true);
    }

    @Override
    public void setDoneLoading() {
        // Clears the scroller's loading flag so a later scroll can request the next page.
        mEndlessScroller.setLoading(false);
    }

    @Override
    public void showLoading() {
        // The grid and the spinner swap visibility, so only one of them shows at a time.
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
        // Shows the presenter's message in a placeholder built over the grid and the inherited
        // mPlaceholderContainer.
        new PlaceholderUtils.Builder(mGridView, mPlaceholderContainer)
                .setText(errorMessage)
                .show();
    }

    @Override
    public void showNetworkError() {
        // Same placeholder as showError, but with the network_error string and an icon character.
        new PlaceholderUtils.Builder(mGridView, mPlaceholderContainer)
                .setText(R.string.network_error)
                .setIcon('i')
                .show();
    }
}
