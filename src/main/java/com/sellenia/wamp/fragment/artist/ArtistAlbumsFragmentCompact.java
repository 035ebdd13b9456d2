/*
 * Shows a fixed list of albums, passed in through the fragment arguments, in a grid that does not
 * scroll. showInstance reuses the fragment tagged with the container id or creates one with
 * newInstance. onCreate builds the adapter, onCreateView binds the grid, and onActivityCreated
 * wires up the grid and then fills the adapter from the arguments. Clicks and context menus turn a
 * grid position into an album and pass it to an ArtistAlbumsPresenter. That presenter must be
 * supplied through setPresenter before those callbacks or getUniqueFragmentId run, because this
 * class never creates one.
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
import com.sellenia.wamp.adapter.AlbumArrayAdapter;
import com.sellenia.wamp.factory.MiscFactory;
import com.sellenia.wamp.fragment.BaseFragment;
import com.sellenia.wamp.model.Album;
import com.sellenia.wamp.presenter.ArtistAlbumsPresenter;
import com.sellenia.wamp.widgets.NonScrollableGridView;

import java.util.List;

public class ArtistAlbumsFragmentCompact extends BaseFragment {
    public static final String TAG = ArtistAlbumsFragmentCompact.class.getSimpleName();
    private AlbumArrayAdapter<Album> mAlbumsAdapter;
    private ArtistAlbumsPresenter mArtistAlbumsPresenter;

    @InjectView(R.id.gridView)
    protected NonScrollableGridView mGridView;

    public static ArtistAlbumsFragmentCompact newInstance(List<Album> albums) {
        ArtistAlbumsFragmentCompact fragment = new ArtistAlbumsFragmentCompact();
        Bundle arguments = new Bundle();
        Album.listToBundle(arguments, albums);
        fragment.setArguments(arguments);
        return fragment;
    }

    public static ArtistAlbumsFragmentCompact showInstance(FragmentManager fm, List<Album> albums, int containerViewId) {
        // The tag includes the container id, so one fragment can be found per container; with
        // container id 42 the tag is "ArtistAlbumsFragmentCompact42".
        String tag = TAG + containerViewId;
        ArtistAlbumsFragmentCompact fragment = (ArtistAlbumsFragmentCompact) fm.findFragmentByTag(tag);
        // An existing fragment is returned unchanged, and the albums passed to this call are then
        // not used.
        if (fragment == null) {
            fragment = newInstance(albums);
            fm.beginTransaction().replace(containerViewId, fragment, tag).commit();
        }
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The adapter is created once per fragment instance rather than per view, so setContent
        // can tell that the albums were already loaded when the view is recreated.
        mAlbumsAdapter = new AlbumArrayAdapter<>(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.non_scrollable_grid, container, false);
        // This must run before onActivityCreated, because initView reads mGridView.
        ButterKnife.inject(this, view);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initView();
        setContent();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        AdapterView.AdapterContextMenuInfo adapterMenuInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
        // The menu position indexes mAlbumsAdapter directly because that adapter is the one set on
        // the grid.
        Album album = mAlbumsAdapter.getItem(adapterMenuInfo.position);
        mArtistAlbumsPresenter.onCreateContextMenu(menu, getActivity().getMenuInflater(), album, getUniqueGroupId());
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Context item selections reach every fragment, so the group id filters out items from
        // other fragments; returning false lets those fragments handle them.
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
    public String getUniqueFragmentId() {
        // This joins the base id and the presenter's id with an underscore, so it requires the
        // presenter to have been set.
        return String.format("%s_%s", super.getUniqueFragmentId(),
                mArtistAlbumsPresenter.getUniqueId());
    }

    private void initView() {
        // Only landscape replaces the layout's column count, using the dual-pane value from
        // resources.
        if (MiscFactory.getInstance().isLandscape()) {
            mGridView.setNumColumns(getResources().getInteger(R.integer.dual_pane_grid_num_columns));
        }
        mGridView.setAdapter(mAlbumsAdapter);
        mGridView.setOnItemClickListener(this);
        mGridView.setOnCreateContextMenuListener(this);
    }

    private void setContent() {
        // A non-empty adapter means this instance already holds the albums, so returning here
        // keeps them from being added twice when the view is rebuilt.
        if (!mAlbumsAdapter.isEmpty()) {
            return;
        }
        List<Album> albums = Album.listFromBundle(getArguments());
        mAlbumsAdapter.addAll(albums);
    }

    public void setPresenter(ArtistAlbumsPresenter presenter) {
        mArtistAlbumsPresenter = presenter;
    }
}
