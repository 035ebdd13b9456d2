/*
 * A TextView that picks its typeface during inflation from the iconFont attribute. It chooses one
 * of five icon fonts from FontFactory's shared instance, so a single character set with
 * setText(char) draws as an icon glyph.
 */
package com.sellenia.wamp.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.TextView;

import com.sellenia.wamp.R;
import com.sellenia.wamp.factory.FontFactory;

public class FontTextView extends TextView {
    private static final int FONT_ICONS = 0;
    private static final int FONT_MOOD_ICONS = 1;
    private static final int FONT_USP_ICONS = 2;
    private static final int FONT_TIDAL_LOGO_ICONS = 3;
    private static final int FONT_TELENOR_MUSIC_LOGO_ICONS = 4;

    public FontTextView(Context context) {
        super(context);
    }

    public FontTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public FontTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    /**
     * Only the two inflation constructors call this, so a view built with just a Context keeps the
     * default typeface. The TypedArray is recycled once the attribute is read, before any typeface
     * work.
     */
    private void init(Context context, AttributeSet attrs) {
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.FontTextView);

        // A missing attribute falls back to FONT_ICONS.
        int font = typedArray.getInt(R.styleable.FontTextView_iconFont, FONT_ICONS);

        typedArray.recycle();

        // The layout editor preview skips the font lookup, so FontFactory is never touched there.
        if (!isInEditMode()) {
            // An attribute value outside 0 to 4 matches no case and leaves the default typeface.
            switch (font) {
                case FONT_ICONS:
                    setTypeface(FontFactory.getInstance().getWimpIcons());
                    break;
                case FONT_MOOD_ICONS:
                    setTypeface(FontFactory.getInstance().getWimpMoodIcons());
                    break;
                case FONT_USP_ICONS:
                    setTypeface(FontFactory.getInstance().getWimpUspIcons());
                    break;
                case FONT_TIDAL_LOGO_ICONS:
                    setTypeface(FontFactory.getInstance().getTidalLogoIcons());
                    break;
                case FONT_TELENOR_MUSIC_LOGO_ICONS:
                    setTypeface(FontFactory.getInstance().getTelenorMusicLogoIcons());
                    break;
            }
        }
    }

    public void setText(char text) {
        // Concatenating builds a one-character string. Passing the char straight to super would
        // widen it to int and select TextView's setText(int) resource-id overload instead.
        super.setText("" + text);
    }
}
