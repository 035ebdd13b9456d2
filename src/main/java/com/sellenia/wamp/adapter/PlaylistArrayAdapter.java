/*
 * Binds Playlist items to either the list row layout or a grid cell layout. Artwork size is fixed
 * at a 3:2 ratio: the list layout takes its width from a dimension through ArtworkCache, and other
 * layouts take it from the GridView column width on the first getView call. Each row shows the
 * artwork, the name, a track count, a bracketed duration, and, for the list layout or in
 * landscape, a line saying who created the playlist.
 */
package com.sellenia.wamp.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.sellenia.wamp.R;
import com.sellenia.wamp.cache.ArtworkCache;
import com.sellenia.wamp.core.UserSession;
import com.sellenia.wamp.factory.MiscFactory;
import com.sellenia.wamp.misc.Utils;
import com.sellenia.wamp.model.Playlist;
import com.sellenia.wamp.util.ImageUtils;
import com.sellenia.wamp.util.StringUtils;
import com.sellenia.wamp.util.ViewUtils;

import java.text.MessageFormat;

public class PlaylistArrayAdapter<T extends Playlist> extends BaseArrayAdapter<T> {

    /**
     * Zero means the size is not yet known; getView fills it in from the grid column width.
     */
    private int artworkWidth = 0;
    private int artworkHeight = 0;

    static class ViewHolder {
        @InjectView(R.id.artwork)
        ImageView artwork;

        @InjectView(R.id.name)
        TextView name;

        @InjectView(R.id.count)
        TextView count;

        @InjectView(R.id.createdBy)
        TextView createdBy;

        @InjectView(R.id.duration)
        TextView duration;

        public ViewHolder(View view) {
            ButterKnife.inject(this, view);
        }
    }

    public PlaylistArrayAdapter(Context context, int resource) {
        super(context, resource);
        // For the list layout the width is known up front; a width of 300 gives a height of 200.
        if (resource == R.layout.playlist_list_item) {
            artworkWidth = ArtworkCache.getInstance().getSize(R.dimen.size_playlist_image_list_width);
            artworkHeight = (int) (artworkWidth / 1.5f);
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Other layouts take the width from the first call whose parent is a GridView, and keep it
        // once it is nonzero. Any other parent leaves the width at 0.
        if (artworkWidth == 0 && parent instanceof GridView) {
            artworkWidth = ((GridView) parent).getColumnWidth();
            artworkHeight = (int) (artworkWidth / 1.5f);
        }

        ViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(resource, parent, false);
            holder = new ViewHolder(convertView);
            // The artwork size is applied only when a row is inflated, so a recycled row keeps the
            // size it was created with.
            ViewUtils.setSize(holder.artwork, artworkWidth, artworkHeight);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        Playlist playlist = getItem(position);

        // Requests the image at the artwork width, scales it to fit the view, and shows the medium
        // placeholder until the image loads.
        ImageUtils.loadPlaylistImage(playlist, artworkWidth).fit()
                .placeholder(R.drawable.playlist_placeholder_medium)
                .into(holder.artwork);

        holder.name.setText(playlist.getPlaylistName());

        // MessageFormat inserts the track count into the localized pattern from resources.
        holder.count.setText(MessageFormat.format(
                StringUtils.getString(R.string.tracks_count_message_format), playlist.getCount()));

        holder.duration.setText("(" + Utils.formatDuration(playlist.getDuration()) + ")");

        // The creator line appears for the list layout in any orientation, but for the grid layout
        // only in landscape.
        if (resource == R.layout.playlist_list_item || MiscFactory.getInstance().isLandscape()) {
            // USER and PRIVATE playlists are credited to a person: "me" when the playlist's
            // profile id equals the logged-in user's id, otherwise a generic user. All other types
            // are credited to the app name.
            if (playlist.getType().equals("USER") || playlist.getType().equals("PRIVATE")) {
                if (playlist.getProfileId() == UserSession.getInstance().getLogin().getUserId()) {
                    holder.createdBy.setText(StringUtils.getString(R.string.playlist_created_by_me));
                } else {
                    holder.createdBy.setText(StringUtils.getString(R.string.playlist_created_by_user));
                }
            } else {
                holder.createdBy.setText(StringUtils.format(R.string.playlist_created_by_app_format,
                        StringUtils.getString(R.string.app_name)));
            }

            // Only a landscape grid cell appends " - " after the creator text.
            if (MiscFactory.getInstance().isLandscape() && resource == R.layout.playlist_grid_item) {
                holder.createdBy.append(" - ");
            }
            holder.createdBy.setVisibility(View.VISIBLE);
        } else {
            holder.createdBy.setVisibility(View.GONE);
        }

        return convertView;
    }
}
