/*
 * Pins down AggregatedReviewScoreComparator, which picks its sort key from the
 * CriticsFavoritesItemType. Period lists rank by the collection's formatted score and break ties
 * on the album title. A publication list ranks by the first review's normalized score and only
 * then by the formatted score. Each test sets the default locale to US because title ties can
 * depend on it, and the @After hook restores the JVM default.
 */
package com.sellenia.wamp.comparator;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sellenia.wamp.enums.CriticsFavoritesItemType;
import com.sellenia.wamp.model.Album;
import com.sellenia.wamp.model.popyoular.AggregatedReview;
import com.sellenia.wamp.model.popyoular.CollectionInfo;
import com.sellenia.wamp.model.popyoular.Review;

import org.junit.After;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;

public class AggregatedReviewScoreOrderTest {

    /**
     * JUnit creates a new instance for each test method, so this field holds the locale in force
     * before that test changed it.
     */
    private final Locale defaultLocale = Locale.getDefault();

    @After
    public void restoreLocale() {
        Locale.setDefault(defaultLocale);
    }

    /**
     * Builds an entry with exactly one critic: formattedScore goes into CollectionInfo as the pop
     * score, and firstNormalizedScore is the only element of reviews, so "first review" is
     * unambiguous.
     */
    private static AggregatedReview review(String title, float formattedScore, float firstNormalizedScore) throws Exception {
        AggregatedReview aggregatedReview = new AggregatedReview();
        aggregatedReview.setAlbum(new ObjectMapper().readValue("{\"id\":1,\"title\":\"" + title + "\"}", Album.class));
        CollectionInfo collectionInfo = new CollectionInfo();
        collectionInfo.setFormattedScore(formattedScore);
        aggregatedReview.setCollectionInfo(collectionInfo);
        Review review = new Review();
        review.setNormalizedScore(firstNormalizedScore);
        aggregatedReview.setReviews(new ArrayList<>(Collections.singletonList(review)));
        return aggregatedReview;
    }

    private static List<String> sorted(List<AggregatedReview> reviews, boolean invert, CriticsFavoritesItemType type) {
        // Sorts the caller's list in place, so the second assert in a test starts from the order
        // the first assert left.
        Collections.sort(reviews, new AggregatedReviewScoreComparator(invert, type));
        List<String> titles = new ArrayList<>();
        for (AggregatedReview review : reviews) {
            titles.add(review.getAlbum().getTitle());
        }
        return titles;
    }

    @Test
    public void periodListsRankByTheCollectionScoreAndTiesGoByTitle() throws Exception {
        Locale.setDefault(Locale.US);
        List<AggregatedReview> reviews = new ArrayList<>(Arrays.asList(
                review("beta", 8.2f, 1f), review("top", 8.8f, 0f), review("Alpha", 8.2f, 9f)));

        // With invert true the highest score leads: top at 8.8, then the 8.2 tie split as Alpha
        // before beta. top's first-review score of 0 has no effect on period lists.
        assertEquals(Arrays.asList("top", "Alpha", "beta"), sorted(reviews, true, CriticsFavoritesItemType.LAST_YEARS));
        // Invert flips the scores, never the title order.
        assertEquals(Arrays.asList("Alpha", "beta", "top"), sorted(reviews, false, CriticsFavoritesItemType.LAST_WEEKS));
    }

    @Test
    public void publicationListsRankByTheFirstReviewThenByPopScore() throws Exception {
        Locale.setDefault(Locale.US);
        List<AggregatedReview> reviews = new ArrayList<>(Arrays.asList(
                review("low first review", 9.5f, 6f), review("lower pop score", 6.0f, 9f), review("higher pop score", 8.0f, 9f)));

        // The first review decides first, with scores 9, 9 and 6, so the 9.5 pop score still comes
        // last. The two 9s are then split by pop score, 8.0 before 6.0.
        assertEquals(Arrays.asList("higher pop score", "lower pop score", "low first review"),
                sorted(reviews, true, CriticsFavoritesItemType.VG));
    }
}
