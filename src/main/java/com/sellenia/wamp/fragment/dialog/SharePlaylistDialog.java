/*
 * Shares one playlist by supplying ShareDialog with the playlist's message text, link, Twitter
 * text and analytics event. The no-argument constructor leaves both context and playlist null, and
 * ShareDialog then closes the dialog before any of these methods run.
 */
package com.sellenia.wamp.fragment.dialog;

import android.content.Context;

import com.sellenia.wamp.R;
import com.sellenia.wamp.core.Config;
import com.sellenia.wamp.misc.Utils;
import com.sellenia.wamp.model.Playlist;
import com.sellenia.wamp.service.LocalyticsService;

public class SharePlaylistDialog extends ShareDialog
{
    private final Playlist playlist;

    public SharePlaylistDialog(Context context, Playlist playlist)
    {
        super(context);
        this.playlist = playlist;
    }

    /**
     * exists for reconstruction
     */
    public SharePlaylistDialog()
    {
        this(null, null);
    }

    @Override
    protected String getDefaultShareText()
    {
        // The share_playlist format receives only the playlist name.
        return String.format(context.getString(R.string.share_playlist), playlist.getPlaylistName());
    }

    @Override
    protected String getShareLink()
    {
        // The link is built from the playlist's UUID, the same value the analytics event uses as
        // its identifier.
        return Utils.getPlaylistUrl(playlist.getUuid());
    }

    @Override
    protected String getTwitterShareText()
    {
        // The share_playlist_twitter format receives four arguments in order: playlist name,
        // Twitter user, the link from getShareLink and the share tag.
        return String.format(context.getString(R.string.share_playlist_twitter), playlist.getPlaylistName(), Config.getTwitterUser(), getShareLink(), Config.getTwitterShareTag());
    }

    @Override
    protected void tagLocalyticsEvent(String shareMethod)
    {
        LocalyticsService.getInstance().tagEventShareContentPlaylist(playlist.getUuid(), playlist.getPlaylistName(), shareMethod);
    }
}
