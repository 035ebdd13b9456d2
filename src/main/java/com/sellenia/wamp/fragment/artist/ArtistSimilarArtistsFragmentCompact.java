/*
 * Shows a fixed list of artists from the arguments in a non-scrollable grid and passes item clicks
 * and context-menu actions to a presenter. showInstance keeps one fragment per container tag and
 * returns it, so the caller can set the presenter with setPresenter. The adapter is created in
 * onCreate, the grid is bound in onCreateView, and onActivityCreated configures it and fills it.
 * The presenter must be set before any click, context menu or getUniqueFragmentId call, since each
 * of these dereferences it.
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

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.sellenia.wamp.R;
import com.sellenia.wamp.adapter.ArtistArrayAdapter;
import com.sellenia.wamp.factory.MiscFactory;
import com.sellenia.wamp.fragment.BaseFragment;
import com.sellenia.wamp.model.Artist;
import com.sellenia.wamp.presenter.ArtistSimilarArtistsPresenter;
import com.sellenia.wamp.widgets.NonScrollableGridView;

import java.util.List;

public class ArtistSimilarArtistsFragmentCompact extends BaseFragment {
    public static final String TAG = ArtistSimilarArtistsFragmentCompact.class.getSimpleName();

    /**
     * Created in onCreate, before the grid it backs exists.
     */
    private ArtistArrayAdapter<Artist> mArtistsAdapter;
    /**
     * Set only through setPresenter and null until then.
     */
    private ArtistSimilarArtistsPresenter mArtistSimilarArtistsPresenter;

    @InjectView(R.id.gridView)
    protected NonScrollableGridView mGridView;

    /**
     * The list is stored in the arguments and read back by setContent.
     */
    private static ArtistSimilarArtistsFragmentCompact newInstance(List<Artist> artistList) {
        ArtistSimilarArtistsFragmentCompact fragment = new ArtistSimilarArtistsFragmentCompact();

        // Supply parameters as an argument
        Bundle args = new Bundle();
        Artist.listToBundle(args, artistList);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Returns the existing fragment with its original list when the tag is found; a new one is
     * committed asynchronously, so its views do not exist yet when it is returned.
     */
    public static ArtistSimilarArtistsFragmentCompact showInstance(FragmentManager fm, List<Artist> artistList, int containerViewId) {
        String tag = TAG + containerViewId;
        ArtistSimilarArtistsFragmentCompact fragment = (ArtistSimilarArtistsFragmentCompact) fm.findFragmentByTag(tag);

        if (fragment == null) {
            fragment = ArtistSimilarArtistsFragmentCompact.newInstance(artistList);
            fm.beginTransaction().replace(containerViewId, fragment, tag).commit();
        }

        return fragment;
    }

    /**
     * Lifecycle
     **/
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // init artists adapter
        mArtistsAdapter = new ArtistArrayAdapter<>(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.non_scrollable_grid, container, false);
        ButterKnife.inject(this, view);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // init view
        initView();

        // set artists
        setContent();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // get selected artist
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        // info.position indexes mArtistsAdapter because it is the grid's adapter.
        Artist artist = mArtistsAdapter.getItem(info.position);

        mArtistSimilarArtistsPresenter.onCreateContextMenu(menu, getActivity().getMenuInflater(), artist, getUniqueGroupId());
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled;

        // check if these are the menu items for this fragment
        if (item.getGroupId() != getUniqueGroupId()) {
            handled = false;
        } else {
            // get selected artist
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            Artist artist = mArtistsAdapter.getItem(info.position);

            handled = mArtistSimilarArtistsPresenter.onContextItemSelected(item, getActivity(), artist);
        }

        return handled;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // Positions match the adapter set in initView.
        Artist artist = mArtistsAdapter.getItem(position);
        mArtistSimilarArtistsPresenter.onItemClick(artist, getActivity());
    }

    @Override
    public String getUniqueFragmentId() {
        // Joins the base id and the presenter's id, e.g. "A" and "B" give "A_B".
        return String.format("%s_%s", super.getUniqueFragmentId(), mArtistSimilarArtistsPresenter.getUniqueId());
    }

    /**
     * View
     **/
    private void initView() {
        // Only landscape changes the column count; portrait keeps the layout's value.
        if (MiscFactory.getInstance().isLandscape()) {
            mGridView.setNumColumns(getResources().getInteger(R.integer.dual_pane_grid_num_columns));
        }

        // padding, spacing
        mGridView.setPadding(0, 0, 0, 0);
        // Padding and spacing are zeroed so the items sit flush.
        mGridView.setHorizontalSpacing(0);
        mGridView.setVerticalSpacing(0);

        // set adapter
        mGridView.setAdapter(mArtistsAdapter);

        // set item click listener
        mGridView.setOnItemClickListener(this);

        // enable context menu
        mGridView.setOnCreateContextMenuListener(this);
    }

    /**
     * Clearing before addAll prevents duplicates when onActivityCreated runs again on a recreated
     * view; an empty list leaves the grid empty.
     */
    private void setContent() {
        List<Artist> artists = Artist.listFromBundle(getArguments());
        mArtistsAdapter.clear();
        mArtistsAdapter.addAll(artists);
    }

    /**
     * Must be called before the user interacts with the grid.
     */
    public void setPresenter(ArtistSimilarArtistsPresenter artistSimilarArtistsPresenter) {
        mArtistSimilarArtistsPresenter = artistSimilarArtistsPresenter;
    }
}
