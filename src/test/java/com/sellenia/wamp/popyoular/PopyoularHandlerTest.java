/*
 * Checks that PopyoularHandler, run by a namespace-aware SAX parser, turns review XML into
 * AggregatedReview objects. A toplist reply becomes a map keyed by the partner's album id, and a
 * single-album reply becomes one review with no map. Two string builders make the XML:
 * aggregatedReview wraps a subject carrying two id mappings, a collection score and a list of
 * reviews, and review builds one full review element. Each test parses a whole document in one
 * call and then reads only the handler's getters.
 */
package com.sellenia.wamp.popyoular;

import com.sellenia.wamp.core.Config;
import com.sellenia.wamp.model.popyoular.AggregatedReview;
import com.sellenia.wamp.model.popyoular.Review;

import org.junit.Test;
import org.xml.sax.InputSource;

import java.io.StringReader;
import java.util.Map;

import javax.xml.parsers.SAXParserFactory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class PopyoularHandlerTest {

    /**
     * The partner name comes from Config, so the mapping written with it is the one the handler is
     * expected to key by. The "other" mapping comes first and carries a different id, so an id
     * taken from the first mapping would fail the tests.
     */
    private static final String PARTNER = Config.getPopyoularPartner();

    private static PopyoularHandler parse(String xml) throws Exception {
        SAXParserFactory factory = SAXParserFactory.newInstance();
        // Android's reader processes namespaces; the desktop default leaves localName empty.
        factory.setNamespaceAware(true);
        PopyoularHandler handler = new PopyoularHandler();
        // Parsing runs to the end of the document inside this call, so the returned handler
        // already holds every result.
        factory.newSAXParser().parse(new InputSource(new StringReader(xml)), handler);
        return handler;
    }

    /**
     * otherId goes into the "other" mapping and id into the partner's mapping. The count is always
     * 2. An empty reviews string leaves an empty reviews element.
     */
    private static String aggregatedReview(int otherId, int id, String title, String score, String reviews) {
        return "<aggregated-review>"
                + "<subject><title>" + title + "</title><artist>A</artist><mappings>"
                + "<mapping><partner>other</partner><id>" + otherId + "</id></mapping>"
                + "<mapping><partner>" + PARTNER + "</partner><id>" + id + "</id></mapping>"
                + "</mappings></subject>"
                + "<collection-info><count>2</count><formatted-score>" + score + "</formatted-score></collection-info>"
                + "<reviews>" + reviews + "</reviews>"
                + "</aggregated-review>";
    }

    /**
     * The XML holds two elements named score: the numeric one directly under review, and one under
     * images whose link attribute is the score image. The test expects the handler to tell them
     * apart by where they sit.
     */
    private static String review(String link, String score, String source) {
        return "<review link=\"" + link + "\">"
                + "<normalized-score>0.8</normalized-score><display-score>4/5</display-score><score>" + score + "</score>"
                + "<publication-date-short>1 Jan</publication-date-short><elapsed-since-added>2d</elapsed-since-added>"
                + "<quotes><quote><text>Fine record</text></quote></quotes>"
                + "<images><small-logo link=\"http://img/s.png\"/><large-logo link=\"http://img/l.png\"/>"
                + "<score link=\"http://img/score.png\"/></images>"
                + "<review-source><uri>" + source + "</uri><name>Source</name></review-source>"
                + "</review>";
    }

    @Test
    public void toplistKeysEachAggregatedReviewByThePartnersAlbumId() throws Exception {
        // The root declares a default namespace, so element names arrive only through localName.
        // The second item has no reviews.
        PopyoularHandler handler = parse("<?xml version=\"1.0\"?><toplist xmlns=\"http://example.org/feed\"><items>"
                + aggregatedReview(900, 123, "First", "4.5", review("http://a/1", "4", "vg.no"))
                + aggregatedReview(901, 456, "Second", "3.5", "")
                + "</items></toplist>");

        Map<Integer, AggregatedReview> items = handler.getAggregatedReviews();
        assertEquals(2, items.size());
        AggregatedReview first = items.get(123);
        assertEquals("First", first.getSubject().getTitle());
        // The expected pop score is the formatted score times ten: "4.5" gives 45, and "3.5" gives
        // 35.
        assertEquals(45, first.getCollectionInfo().getPopScore());
        assertEquals(35, items.get(456).getCollectionInfo().getPopScore());

        Review review = first.getReviews().get(0);
        assertEquals("http://a/1", review.getLink());
        assertEquals(4f, review.getScore(), 0f);
        assertEquals("http://img/score.png", review.getScoreImageUrl());
        assertEquals("http://img/s.png", review.getSmallLogoUrl());
        assertEquals("Fine record", review.getQuotes().get(0).getText());
        assertEquals("vg.no", review.getReviewSource().getUri());
        assertEquals("Source", review.getReviewSource().getName());
        // An empty reviews element is expected to give an empty list, not null.
        assertEquals(0, items.get(456).getReviews().size());
    }

    @Test
    public void singleAlbumReplyGivesItsAggregatedReviewWithoutAMap() throws Exception {
        // A response root rather than toplist is the single-album shape.
        PopyoularHandler handler = parse("<response>"
                + aggregatedReview(900, 123, "Only", "4.0",
                        review("http://a/1", "4", "vg.no") + review("http://a/2", "3", "aftonbladet.se"))
                + "</response>");

        assertNull(handler.getAggregatedReviews());
        AggregatedReview only = handler.getAggregatedReview();
        // The id is 123, the partner's mapping, not 900.
        assertEquals(123, only.getId());
        assertEquals(2, only.getReviews().size());
        // Reviews keep document order, so index 1 is the second review written.
        assertEquals("aftonbladet.se", only.getReviews().get(1).getReviewSource().getUri());
    }
}
