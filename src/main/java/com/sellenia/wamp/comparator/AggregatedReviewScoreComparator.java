/*
 * Orders aggregated reviews by score, then breaks ties by pop score and finally by album title
 * using the inherited collator. The item type given at construction picks where the score comes
 * from. The weeks, months and years types read the collection info's formatted score; every other
 * type reads the first review's normalized score.
 */
package com.sellenia.wamp.comparator;

import com.sellenia.wamp.enums.CriticsFavoritesItemType;
import com.sellenia.wamp.model.popyoular.AggregatedReview;

public class AggregatedReviewScoreComparator extends BaseStringComparator<AggregatedReview> {
    private CriticsFavoritesItemType criticsFavoritesItemType;

    public AggregatedReviewScoreComparator(boolean invert, CriticsFavoritesItemType criticsFavoritesItemType) {
        super(invert);
        this.criticsFavoritesItemType = criticsFavoritesItemType;
    }

    @Override
    public int compare(AggregatedReview lhs, AggregatedReview rhs) {
        double lhsScore, rhsScore;

        // The default branch needs a non-empty reviews list, because get(0) throws on an empty
        // one.
        switch (criticsFavoritesItemType) {
            case LAST_WEEKS:
            case LAST_MONTHS:
            case LAST_YEARS:
                lhsScore = lhs.getCollectionInfo().getFormattedScore();
                rhsScore = rhs.getCollectionInfo().getFormattedScore();
                break;
            default:
                lhsScore = lhs.getReviews().get(0).getNormalizedScore();
                rhsScore = rhs.getReviews().get(0).getNormalizedScore();
        }

        String lhsAlbumTitle = lhs.getAlbum().getTitle();
        String rhsAlbumTitle = rhs.getAlbum().getTitle();

        // Example: scores 4.0 and 4.0 with pop scores 10 and 7 return 1, or -1 when invert is
        // true.
        if (lhsScore == rhsScore) {
            double lhsPopScore = lhs.getCollectionInfo().getPopScore();
            double rhsPopScore = rhs.getCollectionInfo().getPopScore();

            if (lhsPopScore == rhsPopScore) {
                // The title tie-break does not apply invert, so fully tied items always fall back
                // to ascending title order.
                return collator.compare(lhsAlbumTitle, rhsAlbumTitle);
            } else if (lhsPopScore > rhsPopScore) {
                return invert ? -1 : 1;
            }

        } else if (lhsScore > rhsScore) {
            return invert ? -1 : 1;
        }

        // Reached when the lhs score is lower, or when scores match and the lhs pop score is
        // lower.
        return invert ? 1 : -1;
    }
}
