/*
 * Holds one editorial entry read from JSON, ignoring unknown keys, and passes it between Android
 * components as a Serializable inside a Bundle. fromBundle and toBundle use the same key, so an
 * item stored by one is read back by the other. Once the JSON mapper has filled the fields, they
 * can only be read through getters.
 */
package com.sellenia.wamp.model;

import android.os.Bundle;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown = true)
public class EditorialItem implements Serializable
{
    /**
     * Bundle key used by both toBundle and fromBundle; changing it on only one side breaks the
     * round trip.
     */
    public static final String KEY_EDITORIAL_ITEM = "editorial_item";

    private String name;
    private String path;
    private boolean hasVideos;
    private boolean hasPlaylists;
    private boolean hasArtists;
    private boolean hasAlbums;
    private boolean hasTracks;
    private String image;

    public String getName()
    {
        return name;
    }

    public String getPath()
    {
        return path;
    }

    public boolean getHasVideos()
    {
        return hasVideos;
    }

    public boolean getHasPlaylists()
    {
        return hasPlaylists;
    }

    public boolean getHasArtists()
    {
        return hasArtists;
    }

    public boolean getHasAlbums()
    {
        return hasAlbums;
    }

    public boolean getHasTracks()
    {
        return hasTracks;
    }

    public String getImage()
    {
        return image;
    }

    /**
     * Returns null when the bundle is null or holds nothing under the key; the cast throws if a
     * different type was stored there.
     */
    public static EditorialItem fromBundle(Bundle bundle)
    {
        EditorialItem editorialItem = null;

        if (bundle != null)
        {
            editorialItem = (EditorialItem) bundle.getSerializable(KEY_EDITORIAL_ITEM);
        }

        return editorialItem;
    }

    /**
     * Does nothing if either argument is null, so a missing item leaves the bundle unchanged.
     */
    public static void toBundle(Bundle bundle, EditorialItem editorialItem)
    {
        if (bundle != null && editorialItem != null)
        {
            bundle.putSerializable(KEY_EDITORIAL_ITEM, editorialItem);
        }
    }

    @Override
    public String toString()
    {
        return "EditorialItem: { " +
                "name: [" + name + "], " +
                "path: [" + path + "], " +
                "hasVideos: [" + hasVideos + "], " +
                "hasPlaylists: [" + hasPlaylists + "], " +
                "hasArtists: [" + hasArtists + "], " +
                "hasAlbums: [" + hasAlbums + "], " +
                "hasTracks: [" + hasTracks + "], " +
                "image: [" + image + "] }";
    }
}
