/*
 * Shows album tracks as rows with track number, title and version, artist, and duration. A
 * recycled row keeps its ViewHolder in the tag, and every bind restyles the labels because rows
 * are reused. The playing or paused track is drawn in Roboto Regular and other tracks in Roboto
 * Light. Tracks with any of four listed streaming privileges get the disabled text colour on all
 * four labels.
 */
package com.sellenia.wamp.adapter.track;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sellenia.wamp.R;
import com.sellenia.wamp.adapter.BaseArrayAdapter;
import com.sellenia.wamp.factory.FontFactory;
import com.sellenia.wamp.misc.Utils;
import com.sellenia.wamp.model.Track;

public class AlbumTrackArrayAdapter extends BaseArrayAdapter<Track> {
    /**
     * Format string read once from resources and applied to every track number.
     */
    private final String trackNumberFormat;

    public AlbumTrackArrayAdapter(Context context) {
        super(context, R.layout.album_track_list_item);

        trackNumberFormat = context.getString(R.string.track_number_format);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;

        if (convertView == null) {
            convertView = inflater.inflate(resource, null);

            viewHolder = new ViewHolder();
            viewHolder.trackNumber = (TextView) convertView.findViewById(R.id.trackNumber);
            viewHolder.trackTitle = (TextView) convertView.findViewById(R.id.trackTitle);
            viewHolder.trackArtist = (TextView) convertView.findViewById(R.id.trackArtist);
            viewHolder.trackDuration = (TextView) convertView.findViewById(R.id.trackDuration);
            // The artist typeface is set only here, once per row; the bind below changes the
            // typeface of the other three labels only.
            viewHolder.trackArtist.setTypeface(FontFactory.getInstance().getRobotoMedium());

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        Track track = getItem(position);

        viewHolder.trackNumber.setText(String.format(trackNumberFormat, track.getTrackNumber()));
        viewHolder.trackTitle.setText(track.getTitleAndVersion());
        viewHolder.trackArtist.setText(track.getArtist());
        viewHolder.trackDuration.setText(Utils.formatDuration(track.getDuration()));

        // Both defaults are reset on every bind so a reused row does not keep the previous track's
        // styling.
        int textColor = colorMainText;
        Typeface typeface = FontFactory.getInstance().getRobotoLight();

        // Only PLAYING and PAUSED change the typeface; every other status keeps Light.
        switch (Utils.getTrackStatus(track.getTrackId())) {
            case PLAYING:
            case PAUSED:
                typeface = FontFactory.getInstance().getRobotoRegular();

                break;
        }

        // These four privileges switch all four labels to the disabled colour; any other value
        // keeps the main colour.
        switch (Utils.getStreamingPrivilege(track)) {
            case OFFLINE_EXPIRED:
            case NOT_AVAILABLE_OFFLINE:
            case NOT_ALLOWED:
            case NOT_READY:
                textColor = colorMainTextDisabled;
                break;
        }

        viewHolder.trackNumber.setTypeface(typeface);
        viewHolder.trackTitle.setTypeface(typeface);
        viewHolder.trackDuration.setTypeface(typeface);

        viewHolder.trackNumber.setTextColor(textColor);
        viewHolder.trackTitle.setTextColor(textColor);
        viewHolder.trackArtist.setTextColor(textColor);
        viewHolder.trackDuration.setTextColor(textColor);

        return convertView;
    }

    private static class ViewHolder {
        private TextView trackNumber;
        private TextView trackTitle;
        private TextView trackArtist;
        private TextView trackDuration;
    }
}
