// Stand-in for the recognition SDK's GNSearchResponse (its Java layer is not in the tree): the
// track that a recognition matched.
package com.ixdavan.mmid.MobileSDK;

public class GNSearchResponse {

    private final String artist;
    private final String albumArtist;
    private final String trackTitle;
    private final String albumTitle;
    private final String albumReleaseYear;
    private final int albumTrackCount;
    private final int trackNumber;

    GNSearchResponse(String artist, String albumArtist, String trackTitle, String albumTitle,
                     String albumReleaseYear, int albumTrackCount, int trackNumber) {
        this.artist = artist;
        this.albumArtist = albumArtist;
        this.trackTitle = trackTitle;
        this.albumTitle = albumTitle;
        this.albumReleaseYear = albumReleaseYear;
        this.albumTrackCount = albumTrackCount;
        this.trackNumber = trackNumber;
    }

    public String getArtist() {
        return artist;
    }

    public String getAlbumArtist() {
        return albumArtist;
    }

    public String getTrackTitle() {
        return trackTitle;
    }

    public String getAlbumTitle() {
        return albumTitle;
    }

    public String getAlbumReleaseYear() {
        return albumReleaseYear;
    }

    public int getAlbumTrackCount() {
        return albumTrackCount;
    }

    public int getTrackNumber() {
        return trackNumber;
    }
}
