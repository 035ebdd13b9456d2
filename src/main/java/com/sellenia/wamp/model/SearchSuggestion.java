/*
 * Turns one Autocomplete entry into a flat suggestion. The entry's type string picks the kind and
 * decides which item fields fill id, text and the secondary values, and SearchHistoryItem copies
 * these values into history.
 */
package com.sellenia.wamp.model;

import com.sellenia.wamp.enums.SearchKind;

public class SearchSuggestion {
    private SearchKind kind;
    private String id;
    private int secondaryId;
    private String secondaryText;
    private String text;

    public SearchSuggestion(Autocomplete autocomplete) {
        AutocompleteItem item = autocomplete.getItem();
        // A type that matches none of the four strings leaves kind, id and text null and
        // secondaryId at 0.
        if (autocomplete.getType().equals("ALBUM")) {
            this.kind = SearchKind.ALBUM;
            this.id = item.getId();
            this.text = item.getTitle();
            // For albums the secondary id is the artist's id, while for tracks below it is the
            // album's id; both use the artist's name as secondary text.
            this.secondaryId = item.getArtist().getArtistId();
            this.secondaryText = item.getArtist().getArtistName();
        } else if (autocomplete.getType().equals("ARTIST")) {
            this.kind = SearchKind.ARTIST;
            this.id = item.getId();
            this.text = item.getName();
        } else if (autocomplete.getType().equals("PLAYLIST")) {
            this.kind = SearchKind.PLAYLIST;
            // Playlists are identified by their uuid rather than getId. Neither playlists nor
            // artists set any secondary field.
            this.id = item.getUuid();
            this.text = item.getTitle();
        } else if (autocomplete.getType().equals("TRACK")) {
            this.kind = SearchKind.TRACK;
            this.id = item.getId();
            this.text = item.getTitle();
            this.secondaryId = item.getAlbum().getAlbumId();
            this.secondaryText = item.getArtist().getArtistName();
        }
    }

    public String getText() {
        return this.text;
    }

    public String getId() {
        return this.id;
    }

    public SearchKind getKind() {
        return this.kind;
    }

    public int getSecondaryId() {
        return this.secondaryId;
    }

    public String getSecondaryText() {
        return this.secondaryText;
    }
}
