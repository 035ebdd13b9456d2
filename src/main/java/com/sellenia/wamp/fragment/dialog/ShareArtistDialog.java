/*
 * Shares one artist by supplying ShareDialog with the artist's message text, link, Twitter text
 * and analytics event. The no-argument constructor leaves both context and artist null, and
 * ShareDialog then closes the dialog before any of these methods run.
 */
package com.sellenia.wamp.fragment.dialog;

import android.content.Context;

import com.sellenia.wamp.R;
import com.sellenia.wamp.core.Config;
import com.sellenia.wamp.misc.Utils;
import com.sellenia.wamp.model.Artist;
import com.sellenia.wamp.service.LocalyticsService;

public class ShareArtistDialog extends ShareDialog
{
    private final Artist artist;

    public ShareArtistDialog(Context context, Artist artist)
    {
        super(context);
        this.artist = artist;
    }

    /**
     * exists for reconstruction
     */
    public ShareArtistDialog()
    {
        this(null, null);
    }

    @Override
    protected String getDefaultShareText()
    {
        // The share_artist format receives only the artist's name.
        return String.format(context.getString(R.string.share_artist), artist.getArtistName());
    }

    @Override
    protected String getShareLink()
    {
        return Utils.getArtistUrl(artist.getArtistId());
    }

    @Override
    protected String getTwitterShareText()
    {
        // The share_artist_twitter format receives four arguments in order: artist name, Twitter
        // user, the link from getShareLink and the share tag.
        return String.format(context.getString(R.string.share_artist_twitter), artist.getArtistName(), Config.getTwitterUser(), getShareLink(), Config.getTwitterShareTag());
    }

    @Override
    protected void tagLocalyticsEvent(String shareMethod)
    {
        LocalyticsService.getInstance().tagEventShareContentArtist(artist.getArtistId(), artist.getArtistName(), shareMethod);
    }
}
