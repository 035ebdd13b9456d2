/*
 * Models one entry of search history, built from a typed query, from a chosen SearchSuggestion, or
 * from a database row, and written back out as ContentValues. The Cursor constructor and
 * writeToContentValues use the same seven column names, so a row written by one is read back by
 * the other. The two in-memory constructors stamp dateSearched with the current time, while the
 * Cursor constructor restores the stored time.
 */
package com.sellenia.wamp.model;

import android.content.ContentValues;
import android.database.Cursor;

import com.sellenia.wamp.enums.SearchType;

public class SearchHistoryItem {
    private String id;
    private int secondaryId;
    private String text;
    private String secondaryText;
    private long dateSearched;
    private boolean offline;
    private SearchType searchType;

    /**
     * A null or empty q leaves every field at its default, including a null searchType. The
     * emptiness test runs before trimming, so "  " passes and is stored as the empty string, while
     * " abc " is stored as "abc".
     */
    public SearchHistoryItem(String q, boolean offline) {
        if (q != null && !q.equals("")) {
            this.text = q.trim();
            this.dateSearched = System.currentTimeMillis();
            this.offline = offline;
            this.searchType = SearchType.QUERY;
        }
    }

    public SearchHistoryItem(SearchSuggestion suggestion) {
        this.id = suggestion.getId();
        this.secondaryId = suggestion.getSecondaryId();
        this.text = suggestion.getText();
        this.secondaryText = suggestion.getSecondaryText();
        this.dateSearched = System.currentTimeMillis();
        // Only the four kinds listed map to a SearchType; any other kind returns with searchType
        // left null. offline is never set by this constructor, so it stays false.
        switch (suggestion.getKind()) {
            case ARTIST:
                this.searchType = SearchType.ARTIST;
                return;
            case ALBUM:
                this.searchType = SearchType.ALBUM;
                return;
            case TRACK:
                this.searchType = SearchType.TRACK;
                return;
            case PLAYLIST:
                this.searchType = SearchType.PLAYLIST;
                return;
            default:
                return;
        }
    }

    public SearchHistoryItem(Cursor cursor) {
        this.id = cursor.getString(cursor.getColumnIndex("id"));
        this.secondaryId = cursor.getInt(cursor.getColumnIndex("secondaryId"));
        this.text = cursor.getString(cursor.getColumnIndex("text"));
        this.secondaryText = cursor.getString(cursor.getColumnIndex("secondaryText"));
        this.dateSearched = cursor.getLong(cursor.getColumnIndex("dateSearched"));
        // offline is read back as an int and is true only when it equals 1, which is how the
        // boolean put in writeToContentValues is stored in an SQLite column.
        this.offline = cursor.getInt(cursor.getColumnIndex("offline")) == 1;
        this.searchType = SearchType.get(cursor.getInt(cursor.getColumnIndex("searchType")));
    }

    public String getId() {
        return this.id;
    }

    public int getSecondaryId() {
        return this.secondaryId;
    }

    public String getText() {
        return this.text;
    }

    public String getSecondaryText() {
        return this.secondaryText;
    }

    public long getDateSearched() {
        return this.dateSearched;
    }

    public boolean isOffline() {
        return this.offline;
    }

    public SearchType getSearchType() {
        return this.searchType;
    }

    public ContentValues writeToContentValues() {
        ContentValues contentValues = new ContentValues();
        contentValues.put("id", this.id);
        contentValues.put("secondaryId", this.secondaryId);
        contentValues.put("text", this.text);
        contentValues.put("secondaryText", this.secondaryText);
        contentValues.put("dateSearched", this.dateSearched);
        contentValues.put("offline", this.offline);
        // searchType is stored as its numeric id, which the Cursor constructor turns back into a
        // SearchType through SearchType.get.
        contentValues.put("searchType", this.searchType.getId());
        return contentValues;
    }
}
