/*
 * One page of a paged JSON list: the items plus the limit, offset and total count reported with
 * them. hasFetchedAllItems tells whether this page reaches the end of the list.
 */
package com.sellenia.wamp.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class JsonList<T>
{
    public static final String KEY_LIMIT = "limit";
    public static final String KEY_OFFSET = "offset";

    private int limit;
    private int offset;
    private int totalNumberOfItems;
    private List<T> items;

    public int getLimit()
    {
        return limit;
    }

    public int getOffset()
    {
        return offset;
    }

    public int getTotalNumberOfItems()
    {
        return totalNumberOfItems;
    }

    public List<T> getItems()
    {
        return items;
    }

    /**
     * Example: offset 40, limit 20 and total 55 give 60 >= 55, which is true; with a total of 100
     * it is false. A total of 0 always gives true.
     */
    public boolean hasFetchedAllItems()
    {
        return (offset + limit) >= totalNumberOfItems;
    }

    public boolean isEmpty()
    {
        // Treats a missing items list the same as an empty one.
        return items == null || items.isEmpty();
    }

    /**
     * Each concrete subclass fixes T, so the JSON mapper can learn the element type from the class
     * itself; a bare generic JsonList cannot give it that.
     */
    public static class FavoriteAlbum extends JsonList<com.sellenia.wamp.model.FavoriteAlbum> {}

    public static class FavoriteArtist extends JsonList<com.sellenia.wamp.model.FavoriteArtist> {}

    public static class FavoritePlaylist extends JsonList<com.sellenia.wamp.model.FavoritePlaylist> {}

    public static class FavoriteTrack extends JsonList<com.sellenia.wamp.model.FavoriteTrack> {}

    public static class Playlist extends JsonList<com.sellenia.wamp.model.Playlist> {}
}
