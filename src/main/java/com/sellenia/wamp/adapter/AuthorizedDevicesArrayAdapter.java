/*
 * Binds each Client to a list_item_client row. getView inflates a row only when the list offers
 * none to reuse, keeps its two text views in a ViewHolder stored as the view's tag, and then fills
 * them for the item at that position.
 */
package com.sellenia.wamp.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sellenia.wamp.R;
import com.sellenia.wamp.misc.Utils;
import com.sellenia.wamp.model.Client;

/**
 * Devices authorized for the account, by name. The device the app runs on is marked, the same
 * unique key comparison AuthorizedDevicesFragment uses.
 */
public class AuthorizedDevicesArrayAdapter extends BaseArrayAdapter<Client> {

    public AuthorizedDevicesArrayAdapter(Context context) {
        super(context, R.layout.list_item_client);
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
        // The current device is found by equal unique keys, so it is marked on every row whose key
        // matches Utils.getUniqueId().
        boolean isCurrentClient = client.getUniqueKey().equals(Utils.getUniqueId());

        viewHolder.clientName.setText(client.getDisplayName());
        // The label is the same on every row, so only its visibility differs; it is set on each
        // bind because a recycled row may have been showing the current device.
        viewHolder.clientInfo.setText(R.string.authorized_devices_this_device);
        viewHolder.clientInfo.setVisibility(isCurrentClient ? View.VISIBLE : View.GONE);

        return convertView;
    }

    private static class ViewHolder {
        private TextView clientName;
        private TextView clientInfo;
    }
}
