/*
 * Serializable bean for one review: a link, a list of quotes, three separately stored score
 * values, two date strings, a source and three image URLs. Every field is written only through its
 * setter and nothing is derived. No setter keeps the score fields consistent with one another, and
 * unset fields read as null or zero.
 */
package com.sellenia.wamp.model.popyoular;

import java.io.Serializable;
import java.util.List;

public class Review implements Serializable {

    private String link;
    /**
     * The setter stores the caller's list reference, so later changes to that list show through
     * getQuotes. Serializing a Review also serializes this list, so at runtime its implementation
     * and its Quote elements must be serializable.
     */
    private List<Quote> quotes;

    /**
     * The normalized, display and raw score fields are independent; setting one does not update
     * the others, so callers must keep them in step themselves.
     */
    private float normalizedScore;
    private String displayScore;
    private float score;

    /**
     * Both time values are kept as preformatted strings; nothing in this class parses or compares
     * them.
     */
    private String publicationDateShort;
    private String elapsedSinceAdded;
    /**
     * Serializing a Review also serializes this source object, so ReviewSource must be
     * serializable at runtime.
     */
    private ReviewSource reviewSource;
    private String smallLogoUrl;
    private String largeLogoUrl;
    private String scoreImageUrl;

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public List<Quote> getQuotes() {
        return quotes;
    }

    public void setQuotes(List<Quote> quotes) {
        this.quotes = quotes;
    }

    public float getNormalizedScore() {
        return normalizedScore;
    }

    public void setNormalizedScore(float normalizedScore) {
        this.normalizedScore = normalizedScore;
    }

    public String getDisplayScore() {
        return displayScore;
    }

    public void setDisplayScore(String displayScore) {
        this.displayScore = displayScore;
    }

    public float getScore() {
        return score;
    }

    public void setScore(float score) {
        this.score = score;
    }

    public String getPublicationDateShort() {
        return publicationDateShort;
    }

    public void setPublicationDateShort(String publicationDateShort) {
        this.publicationDateShort = publicationDateShort;
    }

    public String getElapsedSinceAdded() {
        return elapsedSinceAdded;
    }

    public void setElapsedSinceAdded(String elapsedSinceAdded) {
        this.elapsedSinceAdded = elapsedSinceAdded;
    }

    public ReviewSource getReviewSource() {
        return reviewSource;
    }

    public void setReviewSource(ReviewSource reviewSource) {
        this.reviewSource = reviewSource;
    }

    public String getSmallLogoUrl() {
        return smallLogoUrl;
    }

    public void setSmallLogoUrl(String smallLogoUrl) {
        this.smallLogoUrl = smallLogoUrl;
    }

    public String getLargeLogoUrl() {
        return largeLogoUrl;
    }

    public void setLargeLogoUrl(String largeLogoUrl) {
        this.largeLogoUrl = largeLogoUrl;
    }

    public String getScoreImageUrl() {
        return scoreImageUrl;
    }

    public void setScoreImageUrl(String scoreImageUrl) {
        this.scoreImageUrl = scoreImageUrl;
    }
}
