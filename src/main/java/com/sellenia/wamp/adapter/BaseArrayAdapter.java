package com.sellenia.wamp.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.ArrayAdapter;

import com.sellenia.wamp.R;

import java.util.ArrayList;
import java.util.List;

/**
 * ArrayAdapter base of the app's list and grid adapters. Subclasses inflate resource with inflater
 * and colour their text with colorMainText or colorMainTextDisabled.
 *
 * Once setNumberOfVisibleItems has been called, getCount reports at most that many items, while
 * getTotalItemsCount and getAllItems still cover every item held.
 */
public class BaseArrayAdapter<T> extends ArrayAdapter<T> {
    private static final int ALL_ITEMS_VISIBLE = -1;

    protected final LayoutInflater inflater;
    protected final int resource;

    protected final int colorMainText;
    protected final int colorMainTextDisabled;

    private int numberOfVisibleItems = ALL_ITEMS_VISIBLE;

    public BaseArrayAdapter(Context context, int resource) {
        super(context, resource);

        this.inflater = LayoutInflater.from(context);
        this.resource = resource;

        colorMainText = context.getResources().getColor(R.color.main_text);
        colorMainTextDisabled = context.getResources().getColor(R.color.main_text_disabled);
    }

    /**
     * Appends all items in list order and notifies the list once.
     */
    public void add(List<? extends T> items) {
        addAll(items);
    }

    /**
     * Removes the item at the given position. ArrayAdapter itself only removes by item.
     */
    public void remove(int position) {
        remove(getItem(position));
    }

    /**
     * A new list, so callers may clear this adapter while they still use the returned items.
     */
    public ArrayList<T> getAllItems() {
        ArrayList<T> items = new ArrayList<>();

        for (int i = 0; i < getTotalItemsCount(); i++) {
            items.add(getItem(i));
        }

        return items;
    }

    @Override
    public int getCount() {
        int totalItemsCount = getTotalItemsCount();

        return numberOfVisibleItems == ALL_ITEMS_VISIBLE ? totalItemsCount : Math.min(numberOfVisibleItems, totalItemsCount);
    }

    /**
     * All items held, including the ones hidden by setNumberOfVisibleItems.
     */
    public int getTotalItemsCount() {
        return super.getCount();
    }

    public void setNumberOfVisibleItems(int numberOfVisibleItems) {
        this.numberOfVisibleItems = numberOfVisibleItems;
    }
}
