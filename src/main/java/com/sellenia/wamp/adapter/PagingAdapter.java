/*
 * Wraps a BaseArrayAdapter and adds one extra "show more" row at the end while state is
 * STATE_LOADING. Positions below the wrapped adapter's count are passed to that adapter, and the
 * position just past them returns the single showMoreView. Wrapped view types are shifted up by
 * one, so type 0 stays reserved for that extra row. setState switches the row's visibility and
 * calls notifyDataSetChanged so the list picks up the new count.
 */
package com.sellenia.wamp.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.sellenia.wamp.R;

public class PagingAdapter extends BaseAdapter {
    public static final int TYPE_SHOW_MORE = 0;

    public static final int STATE_LOADING = 0;
    public static final int STATE_COMPLETE = 1;

    private BaseArrayAdapter adapter;

    private View showMoreView;
    protected int state;

    public PagingAdapter(Context context, BaseArrayAdapter adapter) {
        this.adapter = adapter;

        showMoreView = LayoutInflater.from(context).inflate(R.layout.show_more_row, null);
        setState(STATE_COMPLETE);
    }

    @Override
    public int getCount() {
        // With 10 wrapped items, STATE_LOADING gives 11 rows and STATE_COMPLETE gives 10.
        return adapter.getCount() + (state == STATE_COMPLETE ? 0 : 1);
    }

    @Override
    public Object getItem(int position) {
        // The extra row has no item of its own, so the wrapped adapter itself is returned as its
        // item.
        return position < adapter.getCount() ? adapter.getItem(position) : adapter;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // Wrapped type 0 becomes 1 and so on, so TYPE_SHOW_MORE never collides with a wrapped
        // type; this is why getViewTypeCount adds one.
        return position < adapter.getCount() ? adapter.getItemViewType(position) + 1 : TYPE_SHOW_MORE;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return position < adapter.getCount() ? adapter.getView(position, convertView, parent) :
                showMoreView;
    }

    @Override
    public int getViewTypeCount() {
        return adapter.getViewTypeCount() + 1;
    }

    @Override
    public boolean isEnabled(int position) {
        // While loading, the extra row cannot be clicked; wrapped rows are always enabled.
        return !(state == STATE_LOADING && position >= adapter.getCount());
    }

    public BaseArrayAdapter getAdapter() {
        return adapter;
    }

    /**
     * A value other than the two constants changes no visibility, but getCount still counts the
     * extra row for it, because getCount only tests for STATE_COMPLETE.
     */
    public void setState(int state) {
        this.state = state;

        switch (state) {
            case STATE_COMPLETE:
                showMoreView.setVisibility(View.GONE);
                break;

            case STATE_LOADING:
                showMoreView.setVisibility(View.VISIBLE);
                break;
        }

        notifyDataSetChanged();
    }
}
