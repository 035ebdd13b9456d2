/*
 * Shares one album by supplying ShareDialog with the album's message text, link, Twitter text and
 * analytics event. The no-argument constructor leaves both context and album null, and ShareDialog
 * then closes the dialog before any of these methods run.
 */
package com.sellenia.wamp.fragment.dialog;

import android.content.Context;

import com.sellenia.wamp.R;
import com.sellenia.wamp.core.Config;
import com.sellenia.wamp.misc.Utils;
import com.sellenia.wamp.model.Album;
import com.sellenia.wamp.service.LocalyticsService;

public class ShareAlbumDialog extends ShareDialog
{
    private final Album album;

    public ShareAlbumDialog(Context context, Album album)
    {
        super(context);
        this.album = album;
    }

    /**
     * exists for reconstruction
     */
    public ShareAlbumDialog()
    {
        this(null, null);
    }

    @Override
    protected String getDefaultShareText()
    {
        // The share_album format receives the artist first, then the title.
        return String.format(context.getString(R.string.share_album), album.getArtist(), album.getTitle());
    }

    @Override
    protected String getShareLink()
    {
        return Utils.getAlbumUrl(album.getAlbumId());
    }

    @Override
    protected String getTwitterShareText()
    {
        // The share_album_twitter format receives five arguments in order: artist, title, Twitter
        // user, the link from getShareLink and the share tag.
        return String.format(context.getString(R.string.share_album_twitter), album.getArtist(), album.getTitle(), Config.getTwitterUser(), getShareLink(), Config.getTwitterShareTag());
    }

    @Override
    protected void tagLocalyticsEvent(String shareMethod)
    {
        LocalyticsService.getInstance().tagEventShareContentAlbum(album.getArtistId(), album.getArtist(), album.getAlbumId(), album.getTitle(), shareMethod);
    }
}
