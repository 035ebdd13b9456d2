/*
 * Shows albums in a paged grid: subclasses supply the loading and the section name, while this
 * class keeps an album adapter wrapped in a PagingAdapter, appends each loaded page after sorting
 * it, and shows a placeholder while nothing has loaded. Tapping an album navigates to it, and a
 * long press builds a context menu tagged with this fragment's group id. The loaded albums are
 * written to the saved state, and on recreation setItemsFromBundle reads them back or, if none
 * were saved, loads again from the arguments.
 */
package com.sellenia.wamp.fragment;

import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;

import com.sellenia.wamp.R;
import com.sellenia.wamp.adapter.AlbumArrayAdapter;
import com.sellenia.wamp.adapter.PagingAdapter;
import com.sellenia.wamp.factory.NavigationFactory;
import com.sellenia.wamp.model.Album;
import com.sellenia.wamp.service.LocalyticsService;
import com.sellenia.wamp.util.ContextMenuUtils;
import com.sellenia.wamp.util.PlaceholderUtils;

import java.util.List;

public abstract class AlbumsFragment<T extends Album> extends BaseListFragment<T>
{
    protected static final String ARG_DUAL_PANE = "dualPane";

    protected boolean mDualPane;
    protected AlbumArrayAdapter<T> mAlbumsAdapter;

    public AlbumsFragment()
    {
        super();
        isStateFul = true;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // Context item callbacks can reach several fragments on screen, so items from menus built
        // by other fragments are declined with false and left for them to handle.
        if (item.getGroupId() != getUniqueGroupId())
        {
            return false;
        }

        // The section is recorded before the action runs, so whatever the handler does is
        // attributed to this list's section.
        LocalyticsService.getInstance().setCurrentSection(getSectionName());

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        Album album = mAlbumsAdapter.getItem(info.position);

        return ContextMenuUtils.handleAlbumContextItem(item.getItemId(), album, getActivity());
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        Album album = mAlbumsAdapter.getItem(info.position);

        ContextMenuUtils.createContextMenuForAlbum(this.getActivity().getMenuInflater(), menu, album, getUniqueGroupId());
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
    {
        NavigationFactory.getInstance().showAlbum(mAlbumsAdapter.getItem(position), getActivity());
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (mAlbumsAdapter != null)
        {
            // The raw List cast bridges the generic type, since a List<T> cannot be passed
            // directly where a List<Album> is expected.
            Album.listToBundle(outState, (List<Album>) (List) mAlbumsAdapter.getAllItems());
        }
    }

    @Override
    protected void initAdapters()
    {
        mAlbumsAdapter = new AlbumArrayAdapter<>(getActivity());
        // The paging adapter wraps the album adapter, so albums are added to mAlbumsAdapter and
        // change notifications go through mPagingAdapter.
        mPagingAdapter = new PagingAdapter(getActivity(), mAlbumsAdapter);
    }

    @Override
    protected void initView()
    {
        super.initView();

        if (mDualPane)
        {
            mGridView.setNumColumns(getResources().getInteger(R.integer.dual_pane_grid_num_columns));
        }
    }

    @Override
    protected void setItems(List<T> albums)
    {
        // Results that arrive after the fragment is detached are dropped, before any resources or
        // views are touched.
        if (!isAdded())
        {
            return;
        }

        if (albums == null || albums.isEmpty())
        {
            // An empty page shows the placeholder only when nothing is loaded yet; for example,
            // after a first page of 20 albums an empty next page leaves those 20 on screen.
            if (mAlbumsAdapter.getCount() == 0)
            {
                new PlaceholderUtils.Builder(mGridView, mPlaceholderContainer)
                    .setText(getPlaceholderText())
                    .show();
            }
        } else
        {
            sortItems(albums);
            // Pages are appended, not replaced; each page is sorted on its own before it is added.
            mAlbumsAdapter.add(albums);
            mPagingAdapter.notifyDataSetChanged();
            // The previous scroll position is restored after the data change.
            mGridView.setSelection(getFirstVisiblePosition());

            PlaceholderUtils.hide(mGridView, mPlaceholderContainer);
        }

        // The loading flag is cleared in both branches, so an empty or null page still ends the
        // current load.
        mEndlessScroller.setLoading(false);
    }

    @Override
    protected boolean hasContent()
    {
        return mAlbumsAdapter.getCount() > 0;
    }

    @Override
    protected void setItemsFromBundle(Bundle savedInstanceState)
    {
        List<T> list = (List<T>) (List) Album.listFromBundle(savedInstanceState);
        if (list == null || list.isEmpty())
        {
            // nothing saved, load from the arguments instead
            loadBundleData(getArguments());
            startLoading();
            loadData();
        } else
        {
            // A restored list goes through setItems, so it is sorted and shown exactly like a
            // freshly loaded page.
            setItems(list);
        }
    }

    public abstract String getSectionName();
}
