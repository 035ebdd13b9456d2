/*
 * Binds each Client to a list_item_client row with its name and an offline-content line. Rows are
 * inflated only when none can be reused, and their two text views are kept in a ViewHolder stored
 * as the tag.
 */
package com.sellenia.wamp.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sellenia.wamp.R;
import com.sellenia.wamp.model.Client;

/**
 * Devices to restore offline content from: the device name and how many offline albums and
 * playlists it holds.
 */
public class ClientArrayAdapter extends BaseArrayAdapter<Client> {
    /**
     * Read once in the constructor, so each bind only formats.
     */
    private final String offlineContentFormat;

    public ClientArrayAdapter(Context context) {
        super(context, R.layout.list_item_client);

        offlineContentFormat = context.getString(R.string.client_offline_content_format);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;

        if (convertView == null) {
            convertView = inflater.inflate(resource, parent, false);

            viewHolder = new ViewHolder();
            viewHolder.clientName = (TextView) convertView.findViewById(R.id.clientName);
            viewHolder.clientInfo = (TextView) convertView.findViewById(R.id.clientInfo);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        Client client = getItem(position);

        viewHolder.clientName.setText(client.getDisplayName());
        // The album count is the first format argument and the playlist count the second: a device
        // with 3 albums and 2 playlists gets 3, then 2.
        viewHolder.clientInfo.setText(String.format(offlineContentFormat, client.getNumberOfOfflineAlbums(), client.getNumberOfOfflinePlaylists()));

        return convertView;
    }

    private static class ViewHolder {
        private TextView clientName;
        private TextView clientInfo;
    }
}
