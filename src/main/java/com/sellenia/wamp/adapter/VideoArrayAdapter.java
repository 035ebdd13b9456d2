/*
 * Fills grid cells with a video's artwork, title and artist name. On the first getView call whose
 * parent is a GridView, it fixes the artwork size from the column width at a 3:2 ratio, and every
 * later new cell uses that size. Recycled cells keep their ViewHolder in the tag and only have
 * their data rebound.
 */
package com.sellenia.wamp.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.sellenia.wamp.R;
import com.sellenia.wamp.factory.FontFactory;
import com.sellenia.wamp.model.Video;
import com.sellenia.wamp.util.ImageUtils;
import com.sellenia.wamp.util.ViewUtils;

public class VideoArrayAdapter extends BaseArrayAdapter<Video> {
    /**
     * Zero means the size is not measured yet; getView sets both values once.
     */
    private int artworkWidth = 0;
    private int artworkHeight = 0;

    public VideoArrayAdapter(Context context) {
        super(context, R.layout.video_grid_item);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (artworkWidth == 0 && parent instanceof GridView) {
            GridView gridView = ((GridView) parent);
            artworkWidth = gridView.getColumnWidth();
            // Height is the width divided by 1.5, truncated to an int, e.g. a 300 px column gives
            // 200 px.
            artworkHeight = (int) (artworkWidth / 1.5f);
        }

        ViewHolder viewHolder;

        if (convertView == null) {
            convertView = inflater.inflate(resource, null);

            viewHolder = new ViewHolder();
            viewHolder.artwork = (ImageView) convertView.findViewById(R.id.artwork);
            viewHolder.title = (TextView) convertView.findViewById(R.id.title);
            viewHolder.artistName = (TextView) convertView.findViewById(R.id.artistName);

            // The size and fonts are applied only when the cell is created, and recycled cells
            // keep them.
            ViewUtils.setSize(viewHolder.artwork, artworkWidth, artworkHeight);
            viewHolder.title.setTypeface(FontFactory.getInstance().getRobotoLight());
            viewHolder.artistName.setTypeface(FontFactory.getInstance().getRobotoMedium());

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        Video video = getItem(position);

        // The width is passed to the image request, the result is fit to the view, and the
        // placeholder shows until it loads.
        ImageUtils.loadVideoImage(video, artworkWidth)
                .fit()
                .placeholder(R.drawable.video_placeholder_medium)
                .into(viewHolder.artwork);
        viewHolder.title.setText(video.getTitle());
        viewHolder.artistName.setText(video.getArtistName());

        return convertView;
    }

    private static class ViewHolder {
        private ImageView artwork;
        private TextView title;
        private TextView artistName;
    }
}
