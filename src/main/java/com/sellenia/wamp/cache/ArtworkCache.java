/*
 * Computes pixel sizes for artwork views from dimension resources. When a resource resolves to
 * zero or less, it falls back to the live screen size. getSize reads the dimension and an optional
 * margin; for the four screen dimens it measures the display, swapping width and height with the
 * navigation bar height when the requested orientation differs from the current one. The
 * now-playing helpers choose a phone, tablet-portrait or tablet-landscape rule and combine getSize
 * with action bar, mini player and status bar heights.
 */
package com.sellenia.wamp.cache;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.sellenia.wamp.App;
import com.sellenia.wamp.R;
import com.sellenia.wamp.factory.MiscFactory;

public class ArtworkCache {
    private static ArtworkCache instance;

    private ArtworkCache() {
    }

    public static ArtworkCache getInstance() {
        if (instance == null) {
            instance = new ArtworkCache();
        }

        return instance;
    }
    
    /**
     * Uses no margin and the current orientation, so the result is the plain resource size or the
     * live screen size.
     */
    public int getSize(int dimen) {
        return getSize(dimen, 0, App.getInstance().getResources().getConfiguration().orientation);
    }

    public int getSize(int dimen, int marginDimen, int requestedOrientation) {
        Resources resources = App.getInstance().getResources();

        int dimension = resources.getDimensionPixelSize(dimen);

        int margin = 0;

        if (marginDimen != 0) {
            margin = resources.getDimensionPixelSize(marginDimen);
        }

        // Stays 1 when the dimension is not positive and dimen is none of the four screen dimens
        // checked below.
        int size = 1;

        // A positive resource value is used directly minus the margin, e.g. 200 px with a 16 px
        // margin gives 184.
        if (dimension > 0) {
            size = dimension - margin;
        } else {
            DisplayMetrics displayMetrics = getDisplayMetrics();

            int screenWidth = displayMetrics.widthPixels;
            int screenHeight = displayMetrics.heightPixels;

            // if a different orientation is needed, swap the dimensions by adding the height of the navigation bar to the width
            // and subtracting it from the height

            if (requestedOrientation != resources.getConfiguration().orientation) {
                // Example: 1080x1920 portrait asked for landscape with a 144 bar gives width 2064
                // and height 936.
                int navigationBarHeight = getNavigationBarHeight();

                screenWidth = (displayMetrics.heightPixels + navigationBarHeight);
                screenHeight = (displayMetrics.widthPixels - navigationBarHeight);
            }
            

            // Half and quarter widths divide after subtracting the margin, e.g. width 1080 with
            // margin 40 gives 520 for half.
            if (dimen == com.sellenia.wamp.R.dimen.size_screen_height) {
                size = screenHeight - margin;
            } else if (dimen == com.sellenia.wamp.R.dimen.size_screen_width) {
                size = screenWidth - margin;
            } else if (dimen == com.sellenia.wamp.R.dimen.size_screen_half_width) {
                size = (screenWidth - margin) / 2;
            } else if (dimen == com.sellenia.wamp.R.dimen.size_screen_one_quarter_width) {
                size = (screenWidth - margin) / 4;
            }
        }

        return size;
    }

    private DisplayMetrics getDisplayMetrics() {
        DisplayMetrics displayMetrics = new DisplayMetrics();

        WindowManager windowManager = (WindowManager) App.getInstance().getSystemService(App.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getMetrics(displayMetrics);

        return displayMetrics;
    }

    /**
     * Chooses the rule from the MiscFactory device flags; on phones the size is simply the full
     * screen width.
     */
    public int getNowPlayingArtworkViewSize() {
        int size = 0;

        if (MiscFactory.getInstance().isTablet()) {
            if (MiscFactory.getInstance().isLandscape()) {
                size = getNowPlayingArtworkViewSizeTabletLandscape();
            } else {
                size = getNowPlayingArtworkViewSizeTabletPortrait();
            }
        } else {
            size = getNowPlayingArtworkViewSizePhone();
        }

        return size;
    }

    /**
     * Asks for landscape height even when the device is in portrait, so getSize swaps dimensions,
     * then removes status bar, action bar and mini player heights. Example: height 1200, status
     * 48, action bar 112, mini player 128 gives 912.
     */
    public int getNowPlayingArtworkViewSizeTabletLandscape() {
        int screenHeight = getSize(R.dimen.size_screen_height, 0, Configuration.ORIENTATION_LANDSCAPE);
        int actionBarHeight = getAttributeSize(android.R.attr.actionBarSize);
        int miniPlayerHeight = getSize(R.dimen.mini_player_height);

        int marginHeight = actionBarHeight + miniPlayerHeight;

        screenHeight -= getStatusBarHeight();

        return screenHeight - marginHeight;
    }

    private int getNowPlayingArtworkViewSizeTabletPortrait() {
        int screenHeight = getSize(R.dimen.size_screen_height, 0, Configuration.ORIENTATION_PORTRAIT);

        return screenHeight / 2;
    }

    private int getNowPlayingArtworkViewSizePhone() {
        return getSize(R.dimen.size_screen_width);
    }

    /**
     * Resolves a theme attribute to pixels, defaulting to 0 when absent; the TypedArray is
     * recycled before returning.
     */
    private int getAttributeSize(int attribute) {
        TypedArray typedArray = App.getInstance().obtainStyledAttributes(new int[]{attribute});

        int size = typedArray.getDimensionPixelSize(0, 0);

        typedArray.recycle();

        return size;
    }

    public int getNavigationBarHeight() {
        return getAndroidDimen("navigation_bar_height");
    }

    public int getNavigationBarHeightLandscape() {
        return getAndroidDimen("navigation_bar_height_landscape");
    }

    public int getNavigationBarWidth() {
        return getAndroidDimen("navigation_bar_width");
    }

    public int getStatusBarHeight() {
        return getAndroidDimen("status_bar_height");
    }

    /**
     * getIdentifier returns 0 when the platform has no dimen by that name, so a missing bar counts
     * as 0 px.
     */
    private int getAndroidDimen(String name) {
        Resources resources = App.getInstance().getResources();

        int resourceId = resources.getIdentifier(name, "dimen", "android");

        if (resourceId > 0) {
            return resources.getDimensionPixelSize(resourceId);
        }

        return 0;
    }
}
