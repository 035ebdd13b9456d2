/*
 * Binds Track items into rows of a list, reusing row views through a ViewHolder cached in each
 * view's tag. Each row gets artwork, title, artist and album, and formatted duration. The font can
 * optionally mark the track the player is on, and the text is greyed when the track's streaming
 * privilege rules out playback.
 */
package com.sellenia.wamp.adapter.track;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.sellenia.wamp.R;
import com.sellenia.wamp.adapter.BaseArrayAdapter;
import com.sellenia.wamp.cache.ArtworkCache;
import com.sellenia.wamp.factory.FontFactory;
import com.sellenia.wamp.misc.Utils;
import com.sellenia.wamp.model.Track;
import com.sellenia.wamp.util.ImageUtils;

public class TrackArrayAdapter<T extends Track> extends BaseArrayAdapter<T> {

    /**
     * Looked up once per adapter from the cache's track-list size, so every row requests artwork
     * at the same size.
     */
    private final int artworkSize= ArtworkCache.getInstance().getSize(R.dimen.size_track_list);

    /**
     * Set only by the constructor; when false, getView never touches the title and duration
     * typefaces.
     */
    private boolean highlightPlayingTrack = false;

    public TrackArrayAdapter(Context context) {
        this(context, false);
    }

    public TrackArrayAdapter(Context context, boolean highlightPlayingTrack) {
        super(context, R.layout.track_list_item);
        this.highlightPlayingTrack = highlightPlayingTrack;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        // A new row finds its child views once and stores them in the tag, and recycled rows read
        // them back. The artist-and-album font is set only here because it does not vary by track.
        if (convertView == null) {
            convertView = inflater.inflate(resource, null);
            holder = new ViewHolder();
            holder.artwork = (ImageView) convertView.findViewById(R.id.artwork);
            holder.trackTitle = (TextView) convertView.findViewById(R.id.trackTitle);
            holder.trackArtistAndAlbum = (TextView) convertView.findViewById(R.id.trackArtistAndAlbum);
            holder.trackDuration = (TextView) convertView.findViewById(R.id.trackDuration);

            holder.trackArtistAndAlbum.setTypeface(FontFactory.getInstance().getRobotoMedium());
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        Track track = getItem(position);

        ImageUtils.loadTrackImage(track, artworkSize)
                .fit()
                .placeholder(R.drawable.album_placeholder_small)
                .into(holder.artwork);

        holder.trackTitle.setText(track.getTitleAndVersion());
        holder.trackArtistAndAlbum.setText(track.getArtistAndAlbum());
        holder.trackDuration.setText(Utils.formatDuration(track.getDuration()));

        // Highlighted rows always get a typeface: light by default, regular when this track is
        // playing or paused. A recycled row therefore never keeps another track's font.
        if (highlightPlayingTrack) {
            Typeface typeface = FontFactory.getInstance().getRobotoLight();
            switch (Utils.getTrackStatus(track.getTrackId())) {
                case PLAYING:
                case PAUSED:
                    typeface = FontFactory.getInstance().getRobotoRegular();
                    break;
            }
            holder.trackTitle.setTypeface(typeface);
            holder.trackDuration.setTypeface(typeface);
        }

        // Colour is set on every call because a recycled row may still carry the disabled colour;
        // privileges not listed keep the main colour.
        int color = colorMainText;

        switch (Utils.getStreamingPrivilege(track)) {
            case NOT_READY:
            case NOT_ALLOWED:
            case OFFLINE_EXPIRED:
            case NOT_AVAILABLE_OFFLINE:
                color = colorMainTextDisabled;
                break;
        }

        holder.trackTitle.setTextColor(color);
        holder.trackArtistAndAlbum.setTextColor(color);
        holder.trackDuration.setTextColor(color);

        return convertView;
    }

    private static class ViewHolder {
        private ImageView artwork;
        private TextView trackTitle;
        private TextView trackArtistAndAlbum;
        private TextView trackDuration;
    }
}
