/*
 * Shows a grid of critics' favourites sources for the logged-in user's country, and opens the
 * aggregated reviews of a tapped item. The adapter is created in onCreate and filled in
 * onActivityCreated, once the grid is bound. The scroll position is saved on pause and restored
 * through BaseFragment's intent extras.
 */
package com.sellenia.wamp.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.sellenia.wamp.R;
import com.sellenia.wamp.adapter.CriticsFavoritesItemArrayAdapter;
import com.sellenia.wamp.core.UserSession;
import com.sellenia.wamp.enums.CriticsFavoritesItemType;
import com.sellenia.wamp.factory.NavigationFactory;
import com.sellenia.wamp.model.popyoular.CriticsFavoritesItem;

public class CriticsFavoritesFragment extends BaseFragment {

    private GridView gridView;
    private CriticsFavoritesItemArrayAdapter criticsFavoritesItemsAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.critics_favorites_grid, container, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        criticsFavoritesItemsAdapter = new CriticsFavoritesItemArrayAdapter(getActivity());
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stored on the activity intent so that setListItems can scroll back to it.
        putFirstVisiblePosition(gridView.getFirstVisiblePosition());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initView();
        setListItems();
    }

    private void initView() {
        gridView = (GridView) getView().findViewById(R.id.gridView);
        gridView.setAdapter(criticsFavoritesItemsAdapter);
        gridView.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position indexes straight into the adapter, which this grid is bound to.
        CriticsFavoritesItem criticsFavoritesItem = criticsFavoritesItemsAdapter.getItem(position);
        NavigationFactory.getInstance().showAggregatedReviews(getActivity(), criticsFavoritesItem);
    }


    public void setListItems() {
        // Clearing first keeps repeated calls from adding the sources twice.
        criticsFavoritesItemsAdapter.clear();
        // The sources depend on the country code of the current login.
        criticsFavoritesItemsAdapter.add(CriticsFavoritesItemType.getSources(getActivity(), UserSession.getInstance().getLogin().getCountryCode()));
        criticsFavoritesItemsAdapter.notifyDataSetChanged();

        // Scrolls back to the position saved in onPause, or to 0 when none was saved.
        gridView.setSelection(getFirstVisiblePosition());
    }
}
