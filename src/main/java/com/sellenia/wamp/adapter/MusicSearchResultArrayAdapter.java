/*
 * Renders music search results as track rows showing album artwork, title, an artist-and-album
 * line and a formatted duration. The artwork size is fixed at construction from ArtworkCache for
 * the track-list dimension. It is used both to size the image view and to request the album image
 * by album id. Rows are recycled through a tagged ViewHolder, so every per-item value is bound
 * again on every call.
 */
package com.sellenia.wamp.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.sellenia.wamp.R;
import com.sellenia.wamp.cache.ArtworkCache;
import com.sellenia.wamp.factory.FontFactory;
import com.sellenia.wamp.misc.Utils;
import com.sellenia.wamp.model.MusicSearchResult;
import com.sellenia.wamp.util.ImageUtils;
import com.sellenia.wamp.util.ViewUtils;

public class MusicSearchResultArrayAdapter extends BaseArrayAdapter<MusicSearchResult> {
    private final int artworkSize;

    public MusicSearchResultArrayAdapter(Context context) {
        super(context, R.layout.track_list_item);

        // Resolved once per adapter and kept final, so every row uses the same artwork size.
        artworkSize = ArtworkCache.getInstance().getSize(R.dimen.size_track_list);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        if (convertView == null) {
            convertView = inflater.inflate(resource, null);

            holder = new ViewHolder();
            holder.artwork = (ImageView) convertView.findViewById(R.id.artwork);
            holder.trackTitle = (TextView) convertView.findViewById(R.id.trackTitle);
            holder.trackArtistAndAlbum = (TextView) convertView.findViewById(R.id.trackArtistAndAlbum);
            holder.trackDuration = (TextView) convertView.findViewById(R.id.trackDuration);

            // The typeface is set only at inflation, because it does not vary between items and
            // stays on the view when the row is recycled.
            holder.trackArtistAndAlbum.setTypeface(FontFactory.getInstance().getRobotoMedium());

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        MusicSearchResult musicSearchResult = getItem(position);

        // Unlike the grid adapters, this applies the size on every call, recycled rows included.
        ViewUtils.setSize(holder.artwork, artworkSize);
        holder.trackTitle.setText(musicSearchResult.getTrackTitle());
        holder.trackArtistAndAlbum.setText(musicSearchResult.getArtistAndAlbum());
        holder.trackDuration.setText(Utils.formatDuration(musicSearchResult.getDuration()));

        ImageUtils.loadAlbumImage(musicSearchResult.getAlbumId(), artworkSize)
                .fit()
                .placeholder(R.drawable.album_placeholder_small)
                .into(holder.artwork);

        return convertView;
    }

    private static class ViewHolder {
        private ImageView artwork;
        private TextView trackTitle;
        private TextView trackArtistAndAlbum;
        private TextView trackDuration;
    }
}
