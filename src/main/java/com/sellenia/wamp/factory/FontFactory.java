/*
 * Loads the app's text and icon typefaces from assets and hands them out through one lazily built
 * shared instance, so callers reuse the same Typeface objects instead of reading font files again.
 * The char constants pick glyphs in the icon typefaces, and a char is only meaningful together
 * with the typeface it is drawn with. Every font is read when the shared instance is first built,
 * so that first call pays the loading cost for all ten files.
 */
package com.sellenia.wamp.factory;

import android.graphics.Typeface;

import com.sellenia.wamp.App;

public class FontFactory {
    /**
     * A char here does not name an icon by itself: 'a', for example, is used by ICON_PLAY,
     * ICON_MOOD_WORKOUT and ICON_USP_TRACK, and what it draws depends on which icon typeface
     * renders it.
     */
    public static final char ICON_FAVORITE = 'D';
    public static final char ICON_FAVORITE_FILLED = '€';
    public static final char ICON_ALBUM = 'A';
    public static final char ICON_ALBUMS = 'K';
    public static final char ICON_POPYOULAR_REVIEWS = 'S';
    public static final char ICON_AUDIO_SEARCH = '`';
    public static final char ICON_NO_CONNECTION = 'i';
    public static final char ICON_OFFLINE = 'f';
    public static final char ICON_SHARE = 'R';
    public static final char ICON_ADD_TO_PLAYLIST = 'U';
    public static final char ICON_PLAY = 'a';
    public static final char ICON_PAUSE = 'b';
    public static final char ICON_REPEAT = 'Q';
    public static final char ICON_REPEAT_SINGLE = ':';
    public static final char ICON_HOME = 'B';
    public static final char ICON_TRACK = 'G';
    public static final char ICON_SEARCH = 'E';

    public static final char ICON_PLAYLIST = 'M';
    public static final char ICON_TIDAL_LOGOS_TRY_TIDAL = 'a';
    public static final char ICON_ARTIST = 'J';
    public static final char ICON_BIOGRAPHY = 'e';
    public static final char ICON_MOOD_WORKOUT = 'a';
    public static final char ICON_MOOD_RELAX = 'b';
    public static final char ICON_MOOD_PARTY = 'c';
    public static final char ICON_MOOD_LOVE = 'd';
    public static final char ICON_MOOD_CONCENTRATE = 'e';
    public static final char ICON_MOOD_DINNER = 'f';
    public static final char ICON_MOOD_GUESTS = 'p';
    /**
     * ICON_MOOD_DEFAULT and ICON_MOOD_GUESTS both use 'p', so in the same typeface they draw the
     * same glyph.
     */
    public static final char ICON_MOOD_SEASONAL = 'o';
    public static final char ICON_MOOD_CHARTS = 'r';
    public static final char ICON_MOOD_HISTORY = 'm';
    public static final char ICON_MOOD_MEDIA = 'j';
    public static final char ICON_MOOD_EVENTS = 't';
    public static final char ICON_MOOD_DEFAULT = 'p';
    public static final char ICON_STORE = '£';
    public static final char ICON_FRIENDS = 'I';
    public static final char ICON_USP_HIFI = 'b';
    public static final char ICON_USP_TRACK = 'a';
    public static final char ICON_USP_MICROPHONE = 'f';
    public static final char ICON_USP_MAGAZINE = 'e';
    public static final char ICON_USP_AIRPLANE = 'd';
    public static final char ICON_USP_FAVORITE = 'c';
    public static final char ICON_SETTINGS = 'T';
    public static final char ICON_VIDEO = '9';

    /**
     * Holds the instance once getInstance has created it, for as long as the class stays loaded;
     * nothing clears it.
     */
    private static FontFactory instance;

    /**
     * Field initialisers run inside the private constructor, so each createFromAsset call happens
     * once, during the first getInstance. App.getInstance() must already return the application by
     * then, and a missing asset makes that first call throw.
     */
    private final Typeface robotoCondensedItalic = Typeface.createFromAsset(App.getInstance().getAssets(), "fonts/RobotoCondensed-Italic.ttf");
    private final Typeface robotoLight = Typeface.createFromAsset(App.getInstance().getAssets(), "fonts/Roboto-Light.ttf");
    private final Typeface robotoMedium = Typeface.createFromAsset(App.getInstance().getAssets(), "fonts/Roboto-Medium.ttf");
    private final Typeface robotoRegular = Typeface.createFromAsset(App.getInstance().getAssets(), "fonts/Roboto-Regular.ttf");
    private final Typeface robotoThin = Typeface.createFromAsset(App.getInstance().getAssets(), "fonts/Roboto-Thin.ttf");

    private final Typeface telenorMusicLogoIcons = Typeface.createFromAsset(App.getInstance().getAssets(), "fonts/Telenor-Music-Logo-Icons.ttf");
    private final Typeface tidalLogoIcons = Typeface.createFromAsset(App.getInstance().getAssets(), "fonts/TIDAL-Logo-Icons.ttf");
    private final Typeface wimpIcons = Typeface.createFromAsset(App.getInstance().getAssets(), "fonts/WiMP-Icons.ttf");
    private final Typeface wimpMoodIcons = Typeface.createFromAsset(App.getInstance().getAssets(), "fonts/WiMP-Mood-Icons.ttf");
    private final Typeface wimpUspIcons = Typeface.createFromAsset(App.getInstance().getAssets(), "fonts/WiMP-USP-Icons.ttf");

    private FontFactory() {
    }

    /**
     * Builds the instance and loads every font on the first call; later calls return the same
     * object without touching assets.
     */
    public static FontFactory getInstance() {
        if (instance == null) {
            instance = new FontFactory();
        }

        return instance;
    }

    /**
     * Each getter returns the same preloaded Typeface on every call, so all callers share one
     * object per font.
     */
    public Typeface getRobotoCondensedItalic() {
        return robotoCondensedItalic;
    }

    public Typeface getRobotoLight() {
        return robotoLight;
    }

    public Typeface getRobotoMedium() {
        return robotoMedium;
    }

    public Typeface getRobotoRegular() {
        return robotoRegular;
    }

    public Typeface getRobotoThin() {
        return robotoThin;
    }

    public Typeface getTelenorMusicLogoIcons() {
        return telenorMusicLogoIcons;
    }

    public Typeface getTidalLogoIcons() {
        return tidalLogoIcons;
    }

    public Typeface getWimpIcons() {
        return wimpIcons;
    }

    public Typeface getWimpMoodIcons() {
        return wimpMoodIcons;
    }

    public Typeface getWimpUspIcons() {
        return wimpUspIcons;
    }
}
