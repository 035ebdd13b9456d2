package com.sellenia.wamp.offline;

import android.os.Environment;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

import java.io.File;

/**
 * A phone with an SD card: the app's files folders are on the primary storage and, while a card
 * is set, on the card too, as the platform lists them (Robolectric lists only one folder).
 */
@Implements(className = ShadowContextImpl.CLASS_NAME)
public class ShadowSdCardContext extends ShadowContextImpl {

    static File card;
    /** A second removable volume (e.g. a USB drive), listed after the card while both are set. */
    static File secondCard;

    @Implementation
    protected File[] getExternalFilesDirs(String type) {
        String files = "/Android/data/com.sellenia.wamp/files";
        File primary = new File(Environment.getExternalStorageDirectory(), files);
        primary.mkdirs();
        if (card == null) {
            return new File[]{primary};
        }
        File onCard = new File(card, files);
        onCard.mkdirs();
        if (secondCard != null) {
            File onSecond = new File(secondCard, files);
            onSecond.mkdirs();
            return new File[]{primary, onCard, onSecond};
        }
        return new File[]{primary, onCard};
    }
}
