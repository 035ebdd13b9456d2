package com.sellenia.wamp.model.popyoular;

import com.sellenia.wamp.core.Config;
import com.sellenia.wamp.model.Album;

import java.io.Serializable;
import java.util.List;

/**
 * All reviews of one album from the review feed, with the album it was matched to. Filled by the
 * SAX handler; the album is set later, once it was fetched from the music API.
 */
public class AggregatedReview implements Serializable {

    private Album album;
    private CollectionInfo collectionInfo;
    private List<Review> reviews;
    private Subject subject;

    /**
     * The album id in the music API. The feed does not give the review an id of its own; it maps
     * its subject to the ids of partners, and the mapping of the app's partner holds the album id.
     * 0 when there is no subject or no such mapping.
     */
    public int getId() {
        if (subject != null && subject.getMappings() != null) {
            String partner = Config.getPopyoularPartner();

            for (Mapping mapping : subject.getMappings()) {
                if (mapping.getPartner() != null && mapping.getPartner().equals(partner)) {
                    return mapping.getId();
                }
            }
        }

        return 0;
    }

    public Album getAlbum() {
        return album;
    }

    public void setAlbum(Album album) {
        this.album = album;
    }

    public CollectionInfo getCollectionInfo() {
        return collectionInfo;
    }

    public void setCollectionInfo(CollectionInfo collectionInfo) {
        this.collectionInfo = collectionInfo;
    }

    /**
     * Returns the stored list itself, not a copy.
     */
    public List<Review> getReviews() {
        return reviews;
    }

    public void setReviews(List<Review> reviews) {
        this.reviews = reviews;
    }

    public Subject getSubject() {
        return subject;
    }

    public void setSubject(Subject subject) {
        this.subject = subject;
    }
}
