/*
 * Serializable entry built from a CriticsFavoritesItemType, with an optional title. The icon id
 * and uri are copied from the type at construction. fromBundle and toBundle store it in, and read
 * it from, an Android Bundle under one fixed key.
 */
package com.sellenia.wamp.model.popyoular;

import android.os.Bundle;

import com.sellenia.wamp.enums.CriticsFavoritesItemType;

import java.io.Serializable;

public class CriticsFavoritesItem implements Serializable {

    /**
     * Bundle key used by both toBundle and fromBundle, so the round trip only works while both
     * read and write this same key.
     */
    public static final String KEY_CRITICS_FAVORITES_ITEM = "critics_favorites_item";

    private CriticsFavoritesItemType criticsFavoritesItemType;
    private int iconId;
    private String title;
    private String uri;

    /**
     * The type must be non-null, since its icon id and uri are read here. They are read once, so
     * the item keeps the values the type returned at creation.
     */
    public CriticsFavoritesItem(CriticsFavoritesItemType criticsFavoritesItemType) {
        this.criticsFavoritesItemType = criticsFavoritesItemType;
        this.iconId = criticsFavoritesItemType.getIconId();
        // This constructor leaves the title null, so getTitle callers must handle null.
        this.title = null;
        this.uri = criticsFavoritesItemType.getUri();
    }

    public CriticsFavoritesItem(CriticsFavoritesItemType criticsFavoritesItemType, String title) {
        this.criticsFavoritesItemType = criticsFavoritesItemType;
        this.iconId = criticsFavoritesItemType.getIconId();
        this.title = title;
        this.uri = criticsFavoritesItemType.getUri();
    }

    public CriticsFavoritesItemType getCriticsFavoritesItemType() {
        return criticsFavoritesItemType;
    }

    public int getIconId() {
        return iconId;
    }

    public String getTitle() {
        return title;
    }

    public String getUri() {
        return uri;
    }

    public static CriticsFavoritesItem fromBundle(Bundle bundle) {
        if (bundle == null) {
            return null;
        } else {
            // Yields null when the bundle has no entry under the key. The cast throws if something
            // other than a CriticsFavoritesItem was stored there.
            return (CriticsFavoritesItem) bundle.getSerializable(KEY_CRITICS_FAVORITES_ITEM);
        }
    }

    public static void toBundle(Bundle bundle, CriticsFavoritesItem favoritesItem) {
        // A null bundle or item makes this a no-op, leaving any earlier entry in the bundle
        // untouched.
        if (bundle != null && favoritesItem != null) {
            bundle.putSerializable(KEY_CRITICS_FAVORITES_ITEM, favoritesItem);
        }
    }
}
