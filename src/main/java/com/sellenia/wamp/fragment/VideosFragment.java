/*
 * Abstract base for a paged grid of videos. A VideoArrayAdapter is wrapped in a PagingAdapter.
 * Each loaded page is appended through setItems, and a tap opens the player on the whole loaded
 * list. The loaded list is written to the saved state and read back in setItemsFromBundle; an
 * empty or missing list falls back to a fresh load from the arguments.
 */
package com.sellenia.wamp.fragment;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.sellenia.wamp.adapter.PagingAdapter;
import com.sellenia.wamp.adapter.VideoArrayAdapter;
import com.sellenia.wamp.factory.NavigationFactory;
import com.sellenia.wamp.model.Video;
import com.sellenia.wamp.util.PlaceholderUtils;

import java.util.List;

public abstract class VideosFragment extends BaseListFragment<Video> {
    private VideoArrayAdapter mVideosAdapter;

    public VideosFragment() {
        isStateFul = true;
    }

    @Override
    protected boolean hasContent() {
        return mVideosAdapter.getCount() > 0;
    }

    @Override
    protected void initAdapters() {
        mVideosAdapter = new VideoArrayAdapter(getActivity());
        mPagingAdapter = new PagingAdapter(getActivity(), mVideosAdapter);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The player receives every loaded video plus the tapped position, not just the one item.
        NavigationFactory.getInstance().showVideoPlayer(mVideosAdapter.getAllItems(), position, getActivity());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (mVideosAdapter != null) {
            Video.listToBundle(outState, mVideosAdapter.getAllItems());
        }
    }

    @Override
    protected void setItemsFromBundle(Bundle bundle) {
        List<Video> videos = Video.listFromBundle(bundle);
        // With nothing restored, the arguments are re-read and a fresh load starts.
        if (videos == null || videos.isEmpty()) {
            loadBundleData(getArguments());

            startLoading();
            loadData();
        } else {
            setItems(videos);
        }
    }

    @Override
    protected void setItems(List<Video> items) {
        if (isAdded()) {
            if (items == null || items.isEmpty()) {
                // The placeholder appears only when the grid is still empty, so an empty later
                // page leaves the existing items in place.
                if (mVideosAdapter.getCount() == 0) {
                    new PlaceholderUtils.Builder(mGridView, mPlaceholderContainer).setText(getPlaceholderText()).show();
                }
            } else {
                mVideosAdapter.add(items);
                mPagingAdapter.notifyDataSetChanged();
                // After appending, the grid is scrolled back to the base class's first visible
                // position.
                mGridView.setSelection(getFirstVisiblePosition());

                PlaceholderUtils.hide(mGridView, mPlaceholderContainer);
            }

            // The loading flag is cleared whether or not items arrived, so the scroller can
            // request the next page.
            mEndlessScroller.setLoading(false);
        }
    }
}
