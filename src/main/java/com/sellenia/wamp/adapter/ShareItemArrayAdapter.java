/*
 * Shows each share target as a row with its app icon and name. A row layout is inflated only when
 * the list has no row to recycle. The looked-up views are kept in a ViewHolder stored as the row's
 * tag, so later binds skip findViewById.
 */
package com.sellenia.wamp.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.sellenia.wamp.R;
import com.sellenia.wamp.model.ShareItem;

/**
 * Apps to share with, each shown with its icon and name.
 */
public class ShareItemArrayAdapter extends BaseArrayAdapter<ShareItem> {

    public ShareItemArrayAdapter(Context context) {
        super(context, R.layout.list_item_share);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;

        // With no row to recycle, one is inflated and its holder attached; a recycled row already
        // carries its holder in its tag.
        if (convertView == null) {
            convertView = inflater.inflate(resource, parent, false);

            viewHolder = new ViewHolder();
            viewHolder.appIcon = (ImageView) convertView.findViewById(R.id.shareAppIcon);
            viewHolder.appName = (TextView) convertView.findViewById(R.id.shareAppName);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        ShareItem shareItem = getItem(position);

        viewHolder.appIcon.setImageDrawable(shareItem.getAppIcon());
        viewHolder.appName.setText(shareItem.getAppName());

        return convertView;
    }

    private static class ViewHolder {
        private ImageView appIcon;
        private TextView appName;
    }
}
