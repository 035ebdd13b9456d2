/*
 * Shows mood editorial items in a grid. Each cell combines a square image, an icon character
 * chosen by EditorialItemUtils and the item's name. Views are recycled through a tagged
 * ViewHolder, and the square's side is the GridView column width, read on first use.
 */
package com.sellenia.wamp.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.sellenia.wamp.R;
import com.sellenia.wamp.model.EditorialItem;
import com.sellenia.wamp.util.EditorialItemUtils;
import com.sellenia.wamp.util.ImageUtils;
import com.sellenia.wamp.widgets.FontTextView;

public class MoodArrayAdapter extends BaseArrayAdapter<EditorialItem> {

    private int artworkSize = 0;

    public MoodArrayAdapter(Context context) {
        super(context, R.layout.mood_grid_item);
    }

    @SuppressWarnings("deprecation")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Read once from the first GridView parent and kept; until then it stays 0. For example, a
        // 240 px column gives 240x240 artwork.
        if (artworkSize == 0 && parent instanceof GridView) {
            artworkSize = ((GridView) parent).getColumnWidth();

        }

        ViewHolder holder;

        if (convertView == null) {
            convertView = inflater.inflate(resource, null);

            holder = new ViewHolder();
            holder.artwork = (ImageView) convertView.findViewById(R.id.artwork);
            holder.icon = (FontTextView) convertView.findViewById(R.id.icon);
            holder.name = (TextView) convertView.findViewById(R.id.name);

            // Square params are applied only when a cell is inflated; recycled cells keep the ones
            // they already have.
            holder.artwork.setLayoutParams(
                    new FrameLayout.LayoutParams(artworkSize, artworkSize));

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        EditorialItem editorialItem = getItem(position);

        ImageUtils.loadMoodGridImage(editorialItem, artworkSize).
                fit().
                into(holder.artwork);


        // The icon view is a FontTextView, so the mood is shown as a glyph character taken from a
        // font, not as an image.
        holder.icon.setText(EditorialItemUtils.getMoodCharacter(editorialItem));
        holder.name.setText(editorialItem.getName());

        return convertView;
    }

    private static class ViewHolder {
        private ImageView artwork;
        private FontTextView icon;
        private TextView name;
    }
}
