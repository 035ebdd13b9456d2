/*
 * Shows editorial items in a grid as an image plus a name, with views recycled through a tagged
 * ViewHolder. The image width and height are derived once from the GridView column width, at a 3:2
 * width-to-height ratio.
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
import com.sellenia.wamp.util.ImageUtils;

public class GenreArrayAdapter extends BaseArrayAdapter<EditorialItem> {
    private int artworkWidth = 0;
    private int artworkHeight = 0;

    public GenreArrayAdapter(Context context) {
        super(context, R.layout.genre_grid_item);
    }

    @SuppressWarnings("deprecation")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Height is the width divided by 1.5 and truncated by the int cast. For example, a 300 px
        // column gives 300x200 and a 301 px column gives 301x200. Both values stay 0 until a
        // GridView parent is seen.
        if (artworkWidth == 0 && parent instanceof GridView) {
            artworkWidth = ((GridView) parent).getColumnWidth();
            artworkHeight = (int) (artworkWidth / 1.5f);
        }

        ViewHolder holder;

        if (convertView == null) {
            convertView = inflater.inflate(resource, null);

            holder = new ViewHolder();
            holder.artwork = (ImageView) convertView.findViewById(R.id.artwork);
            holder.name = (TextView) convertView.findViewById(R.id.name);

            // Layout params are set only on new cells, so recycled cells keep the dimensions they
            // got when they were inflated.
            holder.artwork.setLayoutParams(
                    new FrameLayout.LayoutParams(artworkWidth, artworkHeight));

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        EditorialItem editorialItem = getItem(position);

        ImageUtils.loadGenreGridImage(editorialItem, artworkWidth).
                fit().
                into(holder.artwork);


        holder.name.setText(editorialItem.getName());

        return convertView;
    }

    private static class ViewHolder {
        private ImageView artwork;
        private TextView name;
    }
}
