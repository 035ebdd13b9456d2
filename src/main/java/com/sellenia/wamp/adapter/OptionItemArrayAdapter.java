/*
 * Binds OptionItem values to rows of option_list_item. Each row shows the item's icon glyph in a
 * FontTextView and its description from a string resource. The icon's selected state follows the
 * item's isSelected flag.
 */
package com.sellenia.wamp.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sellenia.wamp.R;
import com.sellenia.wamp.enums.OptionItem;
import com.sellenia.wamp.factory.FontFactory;
import com.sellenia.wamp.widgets.FontTextView;

public class OptionItemArrayAdapter extends BaseArrayAdapter<OptionItem> {

    /**
     * Stored on the row with setTag, so a recycled row can reach its two child views without
     * calling findViewById again.
     */
    private static class ViewHolder {
        private FontTextView itemIcon;
        private TextView itemDescription;
    }

    public OptionItemArrayAdapter(Context context) {
        super(context, R.layout.option_list_item);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Child lookup and the light typeface happen only for a freshly inflated row; recycled
        // rows keep the typeface from that first setup.
        if (convertView == null) {
            convertView = inflater.inflate(resource, null);

            holder = new ViewHolder();
            holder.itemIcon = (FontTextView) convertView.findViewById(R.id.itemIcon);
            holder.itemDescription = (TextView) convertView.findViewById(R.id.itemDescription);
            holder.itemDescription.setTypeface(FontFactory.getInstance().getRobotoLight());
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        OptionItem optionItem = getItem(position);
        // Icon, text and selected state are set on every call, because a recycled row still shows
        // whatever the previous item left there.
        holder.itemIcon.setText(optionItem.getIconChar());
        holder.itemDescription.setText(optionItem.getTextResId());
        holder.itemIcon.setSelected(optionItem.isSelected());

        return convertView;
    }
}
