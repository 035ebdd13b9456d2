package com.sellenia.wamp.util;

import android.content.res.Configuration;

import com.sellenia.wamp.R;
import com.sellenia.wamp.cache.ArtworkCache;

/**
 * Pixel sizes for artwork that is shown large or kept offline. The main sizes follow the current
 * screen. The offline sizes are fixed per device (the portrait screen width, the largest size the
 * artwork is shown at), so a file saved once is found again in either orientation, and smaller
 * requests find it too because offline lookups try larger sizes.
 */
public class SizeUtils {
    /**
     * Album header artwork: half the screen width.
     */
    public static int getAlbumSizeMain() {
        return ArtworkCache.getInstance().getSize(R.dimen.size_screen_half_width);
    }

    public static int getAlbumSizeOffline() {
        return getPortraitScreenWidth();
    }

    /**
     * Playlist header artwork width: half the screen width. The height is width / 1.5.
     */
    public static int getPlaylistWidthMain() {
        return ArtworkCache.getInstance().getSize(R.dimen.size_screen_half_width);
    }

    public static int getPlaylistWidthOffline() {
        return getPortraitScreenWidth();
    }

    /**
     * The profile page picture, the largest size the user's own picture is shown at.
     */
    public static int getUserSizeOffline() {
        return ArtworkCache.getInstance().getSize(R.dimen.user_fragment_image_size);
    }

    private static int getPortraitScreenWidth() {
        return ArtworkCache.getInstance().getSize(R.dimen.size_screen_width, 0, Configuration.ORIENTATION_PORTRAIT);
    }
}
