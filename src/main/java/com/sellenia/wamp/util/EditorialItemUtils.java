/*
 * Maps an editorial item's path to a single character by exact, case-sensitive string comparison
 * against a fixed list of path names.
 */
package com.sellenia.wamp.util;

import com.sellenia.wamp.model.EditorialItem;

public class EditorialItemUtils {
    /**
     * Paths are tested in order; an unknown path such as "Party" or "news" falls through to 'p',
     * the same character "guests" gets. A null item or a null path throws NullPointerException,
     * because equals is called on the result of getPath().
     */
    public static char getMoodCharacter(EditorialItem item) {
        char character;

        if (item.getPath().equals("relax")) {
            character = 'b';
        } else if (item.getPath().equals("party")) {
            character = 'c';
        } else if (item.getPath().equals("workout")) {
            character = 'a';
        } else if (item.getPath().equals("love")) {
            character = 'd';
        } else if (item.getPath().equals("concentrate")) {
            character = 'e';
        } else if (item.getPath().equals("dinner")) {
            character = 'f';
        } else if (item.getPath().equals("history")) {
            character = 'm';
        } else if (item.getPath().equals("seasonal")) {
            character = 'o';
        } else if (item.getPath().equals("media")) {
            character = 'j';
        } else if (item.getPath().equals("charts")) {
            character = 'r';
        } else if (item.getPath().equals("guests")) {
            character = 'p';
        } else if (item.getPath().equals("events")) {
            character = 't';
        } else {
            character = 'p';
        }

        return character;
    }
}
