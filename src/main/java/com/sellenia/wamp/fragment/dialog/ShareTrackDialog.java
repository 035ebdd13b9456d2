/*
 * Shares one track by supplying ShareDialog with the track's message text, link, Twitter text and
 * analytics event. The no-argument constructor leaves both context and track null, and ShareDialog
 * then closes the dialog before any of these methods run.
 */
package com.sellenia.wamp.fragment.dialog;

import android.content.Context;

import com.sellenia.wamp.R;
import com.sellenia.wamp.core.Config;
import com.sellenia.wamp.misc.Utils;
import com.sellenia.wamp.model.Track;
import com.sellenia.wamp.service.LocalyticsService;

public class ShareTrackDialog extends ShareDialog
{
    private final Track track;

    public ShareTrackDialog(Context context, Track track)
    {
        super(context);
        this.track = track;
    }

    /**
     * exists for reconstruction
     */
    public ShareTrackDialog()
    {
        this(null, null);
    }

    @Override
    protected String getDefaultShareText()
    {
        // The share_track format receives the artist first, then the title.
        return String.format(context.getString(R.string.share_track), track.getArtist(), track.getTitle());
    }

    @Override
    protected String getShareLink()
    {
        return Utils.getTrackUrl(track.getTrackId());
    }

    @Override
    protected String getTwitterShareText()
    {
        // The share_track_twitter format receives five arguments in order: artist, title, Twitter
        // user, the link from getShareLink and the share tag.
        return String.format(context.getString(R.string.share_track_twitter), track.getArtist(), track.getTitle(), Config.getTwitterUser(), getShareLink(), Config.getTwitterShareTag());
    }

    @Override
    protected void tagLocalyticsEvent(String shareMethod)
    {
        // Reports the artist, album and track, each as id and name, followed by the share method.
        LocalyticsService.getInstance().tagEventShareContentTrack(track.getArtistId(), track.getArtist(), track.getAlbumId(), track.getAlbum(), track.getTrackId(), track.getTitle(), shareMethod);
    }
}
