/*
 * Describes one artwork image by URL, id and pixel size. It is built from explicit values or from
 * a database row, and written back with the same "artwork"-prefixed column names.
 */
package com.sellenia.wamp.model;

import android.content.ContentValues;
import android.database.Cursor;

public class ArtworkItem {

    private String url;
    private String id;
    private int width;
    private int height;

    public ArtworkItem(String url, String id, int width, int height) {
        this.url = url;
        this.id = id;
        this.width = width;
        this.height = height;
    }

    /**
     * A null cursor leaves every field null or 0; otherwise the row must contain all four artwork
     * columns.
     */
    public ArtworkItem(Cursor c) {
        if (c != null) {
            url = c.getString(c.getColumnIndex("artworkUrl"));
            id = c.getString(c.getColumnIndex("artworkId"));
            width = c.getInt(c.getColumnIndex("artworkWidth"));
            height = c.getInt(c.getColumnIndex("artworkHeight"));
        }
    }

    public String getUrl() {
        return url;
    }

    public String getId() {
        return id;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /**
     * These column names match the ones the Cursor constructor reads.
     */
    public ContentValues writeToContentValues() {
        ContentValues values = new ContentValues();

        values.put("artworkUrl", url);
        values.put("artworkId", id);
        values.put("artworkWidth", width);
        values.put("artworkHeight", height);

        return values;
    }
}
