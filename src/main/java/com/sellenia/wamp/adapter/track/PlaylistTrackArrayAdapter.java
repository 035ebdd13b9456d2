/*
 * Lists a playlist's tracks with row number, title and version, artist and album, and duration.
 * Fonts are set once when a row is created, since they do not depend on the track. Each bind
 * resets the text, the colour of three labels and the edit controls. Rows whose track has one of
 * four streaming privileges are drawn in the disabled colour. Edit mode shows both the delete
 * button and the reorder grabber on every row; toggleEditMode flips the mode, and rows pick it up
 * when next bound.
 */
package com.sellenia.wamp.adapter.track;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sellenia.wamp.R;
import com.sellenia.wamp.adapter.BaseArrayAdapter;
import com.sellenia.wamp.factory.FontFactory;
import com.sellenia.wamp.misc.Utils;
import com.sellenia.wamp.model.Track;
import com.sellenia.wamp.util.StringUtils;
import com.sellenia.wamp.widgets.FontTextView;

public class PlaylistTrackArrayAdapter<T extends Track> extends BaseArrayAdapter<T> {
    /**
     * False until toggleEditMode flips it.
     */
    private boolean editMode;

    public PlaylistTrackArrayAdapter(Context context) {
        super(context, R.layout.playlist_track_list_item);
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

            // Typefaces do not vary by track, so they are applied once per new row and survive
            // recycling.
            viewHolder.trackTitle.setTypeface(FontFactory.getInstance().getRobotoLight());
            viewHolder.trackArtistAndAlbum.setTypeface(FontFactory.getInstance().getRobotoMedium());
            viewHolder.trackDuration.setTypeface(FontFactory.getInstance().getRobotoLight());

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        Track track = getItem(position);

        // The number is the list position plus one, formatted through StringUtils from the
        // resource id on each bind.
        viewHolder.position.setText(StringUtils.format(R.string.track_number_format, (position + 1)));
        viewHolder.trackTitle.setText(track.getTitleAndVersion());
        viewHolder.trackArtistAndAlbum.setText(track.getArtistAndAlbum());
        viewHolder.trackDuration.setText(Utils.formatDuration(track.getDuration()));

        // Reset on each bind so a recycled row drops an earlier disabled colour.
        int textColor = colorMainText;

        // Any of these four privileges switches to the disabled colour; every other value keeps
        // the main colour.
        switch (Utils.getStreamingPrivilege(track)) {
            case NOT_ALLOWED:
            case NOT_READY:
            case OFFLINE_EXPIRED:
            case NOT_AVAILABLE_OFFLINE:
                textColor = colorMainTextDisabled;
                break;
        }

        // The position label is not recoloured, so it keeps whatever colour the layout gives it.
        viewHolder.trackTitle.setTextColor(textColor);
        viewHolder.trackArtistAndAlbum.setTextColor(textColor);
        viewHolder.trackDuration.setTextColor(textColor);

        // Unlike the play queue, every row gets a delete button in edit mode.
        viewHolder.deleteButton.setVisibility(editMode ? View.VISIBLE : View.GONE);
        viewHolder.reorderGrabber.setVisibility(editMode ? View.VISIBLE : View.GONE);

        return convertView;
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
