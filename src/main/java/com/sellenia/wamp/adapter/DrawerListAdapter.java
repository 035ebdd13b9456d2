/*
 * Renders each DrawerListItem entry as a drawer row and recycles inflated rows through a
 * ViewHolder kept in the view's tag. Each call binds the entry's icon character and text resource.
 * It then picks one of two visual styles, depending on whether the entry is TRY_TIDAL. Finally it
 * shows a lock icon on premium entries while the session's subscription is basic.
 */
package com.sellenia.wamp.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sellenia.wamp.R;
import com.sellenia.wamp.core.UserSession;
import com.sellenia.wamp.enums.DrawerListItem;
import com.sellenia.wamp.factory.FontFactory;
import com.sellenia.wamp.widgets.FontTextView;

public class DrawerListAdapter extends BaseArrayAdapter<DrawerListItem> {

    public DrawerListAdapter(Context context) {
        super(context, R.layout.drawer_list_item);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        DrawerListItem drawerListItem = getItem(position);
        ViewHolder holder;

        // A null convertView means no recycled row is available, so the layout is inflated and its
        // child views are looked up once; recycled rows bring their holder back through the tag.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.drawer_list_item, null);

            holder = new ViewHolder();
            holder.container = (RelativeLayout) convertView.findViewById(R.id.container);
            holder.icon = (FontTextView) convertView.findViewById(R.id.icon);
            holder.text = (TextView) convertView.findViewById(R.id.text);
            holder.lockedIcon = (FontTextView) convertView.findViewById(R.id.lockedIcon);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        if (holder.icon != null) {
            holder.icon.setText(drawerListItem.getIconChar());
        }

        // Both branches set the background, typeface, icon color, font padding and text color,
        // because a recycled row may still carry the other style. Dropping a setter from one
        // branch would let the previous row's look leak through.
        if (drawerListItem == DrawerListItem.TRY_TIDAL) {
            holder.container.setBackgroundColor(getContext().getResources().getColor(R.color.tidal_gray));

            holder.icon.setTypeface(FontFactory.getInstance().getTidalLogoIcons());
            holder.icon.setTextColor(getContext().getResources().getColor(R.color.white));
            holder.icon.setIncludeFontPadding(false);

            holder.text.setTextColor(getContext().getResources().getColor(R.color.white));
        } else {
            holder.container.setBackground(getContext().getResources().getDrawable(R.drawable.divider_background));

            holder.icon.setTypeface(FontFactory.getInstance().getWimpIcons());
            holder.icon.setTextColor(getContext().getResources().getColor(R.color.default_icon));
            holder.icon.setIncludeFontPadding(true);

            holder.text.setTextColor(getContext().getResources().getColor(R.color.main_text));
        }

        holder.text.setText(drawerListItem.getTextResId());

        // The lock shows only when the row has a lockedIcon view, the entry is premium and the
        // current subscription is basic. Otherwise it is set to GONE, so a recycled row does not
        // keep a lock from its previous entry.
        if (holder.lockedIcon != null && drawerListItem.isPremiumFeature() && UserSession.getInstance().getUserSubscription().isBasicSubscription()) {
            holder.lockedIcon.setVisibility(View.VISIBLE);
        } else if (holder.lockedIcon != null) {
            holder.lockedIcon.setVisibility(View.GONE);
        }

        return convertView;
    }

    private static class ViewHolder {
        private RelativeLayout container;
        private FontTextView icon;
        private TextView text;
        private FontTextView lockedIcon;
    }
}
