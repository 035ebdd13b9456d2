/*
 * Shows artists in a paged grid: subclasses supply the loading and the section name, while this
 * class keeps an artist adapter wrapped in a PagingAdapter, appends each sorted page, and shows a
 * placeholder while nothing has loaded. Tapping an artist navigates to it, and a long press builds
 * a context menu tagged with this fragment's group id. The dual-pane flag comes from the arguments
 * and, together with the loaded artists, is written to the saved state, which drives the column
 * count and the edge-to-edge grid in initView.
 */
package com.sellenia.wamp.fragment;

import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;

import com.sellenia.wamp.R;
import com.sellenia.wamp.adapter.ArtistArrayAdapter;
import com.sellenia.wamp.adapter.PagingAdapter;
import com.sellenia.wamp.factory.NavigationFactory;
import com.sellenia.wamp.model.Artist;
import com.sellenia.wamp.service.LocalyticsService;
import com.sellenia.wamp.util.ContextMenuUtils;
import com.sellenia.wamp.util.PlaceholderUtils;

import java.util.List;

public abstract class ArtistsFragment<T extends Artist> extends BaseListFragment<T>
{
    protected static final String ARG_DUAL_PANE = "dualPane";

    protected boolean mDualPane;
    protected ArtistArrayAdapter<T> mArtistsAdapter;

    public ArtistsFragment()
    {
        super();
        isStateFul = true;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // Context item callbacks can reach several fragments, so items from other fragments' menus
        // are declined with false.
        if (item.getGroupId() != getUniqueGroupId())
        {
            return false;
        }

        // The section is recorded before the action runs, so the action is attributed to this
        // list.
        LocalyticsService.getInstance().setCurrentSection(getSectionName());

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        Artist artist = mArtistsAdapter.getItem(info.position);

        return ContextMenuUtils.handleArtistContextItem(item.getItemId(), artist, getActivity());
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        Artist artist = mArtistsAdapter.getItem(info.position);

        ContextMenuUtils.createContextMenuForArtist(getActivity().getMenuInflater(), menu, artist, getUniqueGroupId());
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
    {
        NavigationFactory.getInstance().showArtist(mArtistsAdapter.getItem(position), getActivity());
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (mArtistsAdapter != null)
        {
            // The raw List cast is needed because a List<T> cannot be passed where a List<Artist>
            // is expected.
            Artist.listToBundle(outState, (List<Artist>) (List) mArtistsAdapter.getAllItems());
        }

        // The flag is saved under the same key that loadBundleData reads from the arguments.
        outState.putBoolean(ARG_DUAL_PANE, mDualPane);
    }

    @Override
    protected void initAdapters()
    {
        mArtistsAdapter = new ArtistArrayAdapter<>(getActivity());
        // Artists are added to mArtistsAdapter, while change notifications go through the wrapping
        // paging adapter.
        mPagingAdapter = new PagingAdapter(getActivity(), mArtistsAdapter);
    }

    @Override
    protected void loadBundleData(Bundle args)
    {
        super.loadBundleData(args);
        // The flag is read here, so it must be set before initView uses it to choose the column
        // count.
        mDualPane = args.getBoolean(ARG_DUAL_PANE);
    }

    @Override
    protected void initView()
    {
        super.initView();

        if (mDualPane)
        {
            mGridView.setNumColumns(getResources().getInteger(R.integer.dual_pane_grid_num_columns));
        }

        // Spacing and padding are cleared, so the artist tiles sit edge to edge in both single and
        // dual pane.
        mGridView.setVerticalSpacing(0);
        mGridView.setHorizontalSpacing(0);
        mGridView.setPadding(0, 0, 0, 0);
    }

    @Override
    protected void setItems(List<T> artists)
    {
        if (!isAdded())
        {
            // Results that arrive after the fragment is detached are dropped before any views are
            // touched.
            return;
        }

        if (artists == null || artists.isEmpty())
        {
            // The placeholder appears only when no artists are loaded yet, so an empty later page
            // keeps the artists already shown.
            if (mArtistsAdapter.getCount() == 0)
            {
                new PlaceholderUtils.Builder(mGridView, mPlaceholderContainer)
                    .setText(getPlaceholderText())
                    .show();
            }
        } else
        {
            sortItems(artists);
            // Each page is sorted on its own and appended, not merged into a single sort with
            // earlier pages.
            mArtistsAdapter.add(artists);
            mPagingAdapter.notifyDataSetChanged();
            mGridView.setSelection(getFirstVisiblePosition());

            PlaceholderUtils.hide(mGridView, mPlaceholderContainer);
        }

        // The loading flag is cleared whether or not the page had items.
        mEndlessScroller.setLoading(false);
    }

    @Override
    protected boolean hasContent()
    {
        return mArtistsAdapter.getCount() > 0;
    }

    @Override
    protected void setItemsFromBundle(Bundle savedInstanceState)
    {
        List<T> list = (List<T>) (List) Artist.listFromBundle(savedInstanceState);
        if (list == null || list.isEmpty())
        {
            // nothing saved, load from the arguments instead
            loadBundleData(getArguments());
            startLoading();
            loadData();
        } else
        {
            // Restored artists go through setItems, so they are sorted and shown like a loaded
            // page.
            setItems(list);
        }
    }

    public abstract String getSectionName();
}
