/*
 * Carries the new favorite flag, true when the item is marked as a favorite.
 */
package com.sellenia.wamp.event;

public class SetFavoriteEvent
{
    public final boolean isFavorite;

    public SetFavoriteEvent(boolean isFavorite)
    {
        this.isFavorite = isFavorite;
    }
}
