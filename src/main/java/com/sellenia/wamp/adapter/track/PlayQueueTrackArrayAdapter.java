/*
 * Shows the play queue and styles each row by where it sits relative to currentPosition. Earlier
 * rows use the disabled colour, the current row uses Roboto Regular, and later rows stay Light in
 * the main colour. The number shown is the list position counted from 1, not the track's own
 * number. In edit mode, delete buttons and reorder grabbers appear, except that the current row's
 * delete button is hidden while still taking space. setCurrentPosition and toggleEditMode only
 * change fields, so rows already drawn keep their look until getView runs for them again.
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
import com.sellenia.wamp.widgets.FontTextView;

public class PlayQueueTrackArrayAdapter<T extends Track> extends BaseArrayAdapter<T> {
    /**
     * Starts false and is changed only by toggleEditMode.
     */
    private boolean editMode;

    /**
     * Index of the current queue entry; it is 0 until setCurrentPosition is called.
     */
    private int currentPosition;

    private final String trackNumberFormat;

    public PlayQueueTrackArrayAdapter(Context context) {
        super(context, R.layout.play_queue_track_list_item);

        trackNumberFormat = context.getString(R.string.track_number_format);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;

        if (convertView == null) {
            convertView = inflater.inflate(resource, null);

            viewHolder = new ViewHolder();
            viewHolder.deleteButton = (FontTextView) convertView.findViewById(R.id.deleteButton);
            viewHolder.position = (TextView) convertView.findViewById(R.id.position);
            viewHolder.trackTitle = (TextView) convertView.findViewById(R.id.trackTitle);
            viewHolder.trackArtistAndAlbum = (TextView) convertView.findViewById(R.id.trackArtistAndAlbum);
            viewHolder.trackDuration = (TextView) convertView.findViewById(R.id.trackDuration);
            viewHolder.reorderGrabber = (FontTextView) convertView.findViewById(R.id.reorderGrabber);
            viewHolder.trackArtistAndAlbum.setTypeface(FontFactory.getInstance().getRobotoMedium());

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        Track track = getItem(position);

        // Shows position + 1, so the first row formats 1.
        viewHolder.position.setText(String.format(trackNumberFormat, position + 1));
        viewHolder.trackTitle.setText(track.getTitleAndVersion());
        viewHolder.trackArtistAndAlbum.setText(track.getArtistAndAlbum());
        viewHolder.trackDuration.setText(Utils.formatDuration(track.getDuration()));

        int textColor = colorMainText;
        Typeface typeface = FontFactory.getInstance().getRobotoLight();

        // E.g. with currentPosition 3, rows 0 to 2 are disabled, row 3 is Regular, and rows from 4
        // on are Light in the main colour.
        if (position < currentPosition) {
            textColor = colorMainTextDisabled;
        } else if (position == currentPosition) {
            typeface = FontFactory.getInstance().getRobotoRegular();
        }

        viewHolder.position.setTextColor(textColor);
        viewHolder.trackTitle.setTextColor(textColor);
        viewHolder.trackArtistAndAlbum.setTextColor(textColor);
        viewHolder.trackDuration.setTextColor(textColor);

        viewHolder.position.setTypeface(typeface);
        viewHolder.trackTitle.setTypeface(typeface);
        viewHolder.trackDuration.setTypeface(typeface);

        if (editMode) {
            // INVISIBLE rather than GONE keeps the button's space on the current row, so its
            // layout matches the rows that show the button.
            viewHolder.deleteButton.setVisibility(position != currentPosition ? View.VISIBLE : View.INVISIBLE);
            viewHolder.reorderGrabber.setVisibility(View.VISIBLE);
        } else {
            // Outside edit mode, both controls are removed from the layout.
            viewHolder.deleteButton.setVisibility(View.GONE);
            viewHolder.reorderGrabber.setVisibility(View.GONE);
        }

        return convertView;
    }

    /**
     * Takes effect only when rows are next bound.
     */
    public void setCurrentPosition(int position) {
        this.currentPosition = position;
    }

    /**
     * Visible rows show the new mode only when they are next bound.
     */
    public void toggleEditMode() {
        editMode = !editMode;
    }

    public boolean isEditMode() {
        return editMode;
    }

    private static class ViewHolder {
        private FontTextView deleteButton;
        private TextView position;
        private TextView trackTitle;
        private TextView trackArtistAndAlbum;
        private TextView trackDuration;
        private FontTextView reorderGrabber;
    }
}
