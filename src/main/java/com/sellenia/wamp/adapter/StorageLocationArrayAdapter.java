/*
 * Lists the storage locations from StorageFactory in a spinner, each shown as its localized label.
 * Both the closed spinner view and the drop-down rows use the platform's simple text layouts.
 * Their text is replaced with StorageLocation.getString, so that label is what the user sees.
 */
package com.sellenia.wamp.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sellenia.wamp.enums.StorageLocation;
import com.sellenia.wamp.factory.StorageFactory;

/**
 * Spinner entries for the download location, in the order of StorageFactory.getStorageLocations,
 * so an entry's position is the index stored under "storage_location".
 */
public class StorageLocationArrayAdapter extends BaseArrayAdapter<StorageLocation> {

    public StorageLocationArrayAdapter(Context context) {
        super(context, android.R.layout.simple_spinner_item);

        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        add(StorageFactory.getInstance().getStorageLocations());
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView textView = (TextView) super.getView(position, convertView, parent);
        // Whatever text the base adapter put in the view is overwritten with the item's own label.
        textView.setText(getItem(position).getString(getContext()));

        return textView;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        TextView textView = (TextView) super.getDropDownView(position, convertView, parent);
        textView.setText(getItem(position).getString(getContext()));

        return textView;
    }
}
