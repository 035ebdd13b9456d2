/*
 * Option menu entries, each with an icon character, a label string resource and a selected flag.
 * The icon and selected fields can be changed, and since each enum constant is a single shared
 * instance, a change made through setIconChar or setSelected is seen by every user of that
 * constant for the rest of the process.
 */
package com.sellenia.wamp.enums;

import com.sellenia.wamp.R;

import java.util.ArrayList;
import java.util.List;

public enum OptionItem {

    FAVORITE('D', R.string.favorite),
    SHOW_ALBUM('A', R.string.show_album),
    SHARE('R', R.string.share),
    SHOW_ARTIST('J', R.string.show_artist),
    ADD_TO_PLAYLIST('U', R.string.add_to_playlist);

    private char mIconChar;
    private int mTextResId;
    private boolean mSelected;

    private OptionItem(char iconChar, int textResId) {
        // Every constant uses this two-argument form, so each one starts unselected.
        this(iconChar, textResId, false);
    }

    private OptionItem(char iconChar, int textResId, boolean selected) {
        mIconChar = iconChar;
        mTextResId = textResId;
        mSelected = selected;
    }

    public char getIconChar() {
        return mIconChar;
    }

    public void setIconChar(char iconChar) {
        mIconChar = iconChar;
    }

    public int getTextResId() {
        return mTextResId;
    }

    public boolean isSelected() {
        return mSelected;
    }

    public void setSelected(boolean selected) {
        mSelected = selected;
    }

    /**
     * The list is new on each call and holds all five constants in declaration order, but the
     * constants it holds, and their changeable fields, are shared.
     */
    public static List<OptionItem> getItems() {
        List<OptionItem> optionItems = new ArrayList<>();

        optionItems.add(OptionItem.FAVORITE);
        optionItems.add(OptionItem.SHOW_ALBUM);
        optionItems.add(OptionItem.SHARE);
        optionItems.add(OptionItem.SHOW_ARTIST);
        optionItems.add(OptionItem.ADD_TO_PLAYLIST);

        return optionItems;
    }
}
