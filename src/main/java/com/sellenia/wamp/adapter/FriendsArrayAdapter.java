/*
 * Shows friends in a grid, each cell holding the friend's profile image and display name, with
 * views recycled through a tagged ViewHolder. The cell size is taken once from the GridView's
 * column width. It is then reused both to size the image view and to request the image.
 */
package com.sellenia.wamp.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.sellenia.wamp.R;
import com.sellenia.wamp.model.Friend;
import com.sellenia.wamp.model.User;
import com.sellenia.wamp.util.ImageUtils;
import com.sellenia.wamp.util.ViewUtils;

public class FriendsArrayAdapter extends BaseArrayAdapter<Friend> {
    private int artworkSize = 0;

    public FriendsArrayAdapter(Context context) {
        super(context, R.layout.friend_grid_item);
    }

    @SuppressWarnings("deprecation")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The size is captured on the first getView whose parent is a GridView and kept
        // afterwards. If the parent is not a GridView, artworkSize stays 0 and the check runs
        // again on the next call.
        if (artworkSize == 0 && parent instanceof GridView) {
            artworkSize = ((GridView) parent).getColumnWidth();
        }

        ViewHolder holder;

        if (convertView == null) {
            convertView = inflater.inflate(resource, null);

            holder = new ViewHolder();
            holder.artwork = (ImageView) convertView.findViewById(R.id.artwork);
            holder.friendName = (TextView) convertView.findViewById(R.id.friendName);

            // Sizing happens only for newly inflated cells; recycled cells keep the size set when
            // they were created.
            ViewUtils.setSize(holder.artwork, artworkSize);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        Friend friend = getItem(position);
        User user = friend.getUser();

        holder.friendName.setText(user.getDisplayName(getContext()));

        // The same placeholder drawable covers both the loading state and a failed load.
        int placeholderResource = R.drawable.profile_placeholder;

        ImageUtils.loadUserImage(user, artworkSize).
                fit().
                error(placeholderResource).
                placeholder(placeholderResource).
                into(holder.artwork);

        return convertView;
    }

    private static class ViewHolder {
        private ImageView artwork;
        private TextView friendName;
    }
}
