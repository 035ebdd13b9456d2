/*
 * Collects a Popyoular XML response into model objects while SAX streams it. startElement creates
 * an object and raises a flag when its element opens, characters buffers the text, and endElement
 * reads the buffer into whichever object the flags point at, attaching each finished child to its
 * parent when its closing tag arrives. The flags stand in for the path through the tree, so the
 * nesting must match the expected shape: an aggregated-review holds reviews, subject and
 * collection-info, and a review holds quotes, images and review-source. Results are read through
 * the getters after parsing ends.
 */
package com.sellenia.wamp.popyoular;

import com.sellenia.wamp.model.popyoular.AggregatedReview;
import com.sellenia.wamp.model.popyoular.CollectionInfo;
import com.sellenia.wamp.model.popyoular.Mapping;
import com.sellenia.wamp.model.popyoular.Quote;
import com.sellenia.wamp.model.popyoular.Review;
import com.sellenia.wamp.model.popyoular.ReviewSource;
import com.sellenia.wamp.model.popyoular.Subject;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class PopyoularHandler extends DefaultHandler {
    /**
     * Holds the character data since the last end tag; it is created in startDocument and emptied
     * after every endElement.
     */
    private StringBuilder builder;

    private List<Review> reviews;
    /**
     * Aggregated reviews keyed by id; this stays null unless an items element appears.
     */
    private Map<Integer, AggregatedReview> items;
    private List<Quote> quotes;
    private List<Mapping> mappings;

    private ReviewSource reviewSource;
    private Review review;
    /**
     * The aggregated review currently being filled, and after parsing the last one started.
     */
    private AggregatedReview aggregatedReview;
    private CollectionInfo collectionInfo;
    private Subject subject;
    private Quote quote;
    private Mapping mapping;

    //tree hierarchy
    private boolean isCollectionInfo;
    private boolean isSubject;
    private boolean isMappings;
    private boolean isItems;
    private boolean isAggregatedReview;
    private boolean isMapping;
    private boolean isReviews;
    private boolean isReview;
    private boolean isQuotes;
    private boolean isQuote;
    private boolean isReviewSource;
    /**
     * Set between the images start and end tags inside a review, where score names a logo element
     * rather than the numeric score.
     */
    private boolean isImages;

    private static final String PARTNER = "partner";

    private static final String SUBJECT = "subject";
    private static final String TITLE = "title";
    private static final String ARTIST = "artist";
    private static final String MAPPINGS = "mappings";
    private static final String MAPPING = "mapping";
    private static final String ID = "id";

    private static final String ITEMS = "items";

    private static final String AGGREGATED_REVIEW = "aggregated-review";
    private static final String NORMALIZED_SCORE = "normalized-score";
    private static final String REVIEWS = "reviews";

    private static final String REVIEW = "review";
    private static final String LINK = "link";
    private static final String SCORE = "score";
    private static final String DISPLAY_SCORE = "display-score";
    private static final String PUBLICATION_DATE_SHORT = "publication-date-short";
    private static final String ELAPSED_SINCE_ADDED = "elapsed-since-added";
    private static final String QUOTE = "quote";
    private static final String REVIEW_SOURCE = "review-source";
    private static final String IMAGES = "images";
    private static final String SMALL_LOGO = "small-logo";
    private static final String LARGE_LOGO = "large-logo";

    private static final String TEXT = "text";
    private static final String QUOTES = "quotes";

    private static final String NAME = "name";
    private static final String URI = "uri";

    private static final String COLLECTION_INFO = "collection-info";
    private static final String COUNT = "count";
    private static final String FORMATTED_SCORE = "formatted-score";

    public List<Review> getReviews() {
        return reviews;
    }

    /**
     * Returns the most recently started aggregated review; for a response holding one
     * aggregated-review, this is that one.
     */
    public AggregatedReview getAggregatedReview() {
        return aggregatedReview;
    }

    public Map<Integer, AggregatedReview> getAggregatedReviews() {
        return items;
    }

    // External entities are never loaded; they resolve to empty content.
    @Override
    public InputSource resolveEntity(String publicId, String systemId) {
        return new InputSource(new StringReader(""));
    }

    /**
     * SAX may split one text node across several calls, so the chunks are appended rather than
     * assigned.
     */
    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        super.characters(ch, start, length);
        builder.append(ch, start, length);
    }

    /**
     * Dispatches on the flags from the outside in. Nothing is recorded outside an
     * aggregated-review, and inside one the reviews branch takes precedence over subject and
     * collection-info. Each container's closing tag clears its flag and hands the built object to
     * its parent: </quote> adds the quote to quotes, </quotes> sets them on the review, </review>
     * adds it to reviews, and </reviews> sets the list on the aggregated review.
     */
    @Override
    public void endElement(String uri, String localName, String name) throws SAXException {
        super.endElement(uri, localName, name);

        if (isAggregatedReview) {
            if (isReviews) {
                if (isReview) {
                    // While inside quotes, the score and date tags are not checked, so those
                    // elements are read only outside the quotes block.
                    if (isQuotes) {
                        if (isQuote) {
                            if (localName.equalsIgnoreCase(TEXT)) {
                                quote.setText(builder.toString());
                            } else if (localName.equalsIgnoreCase(QUOTE)) {
                                isQuote = false;
                                quotes.add(quote);
                            }
                        }

                        if (localName.equalsIgnoreCase(QUOTES)) {
                            isQuotes = false;
                            review.setQuotes(quotes);
                        }
                    } else if (localName.equalsIgnoreCase(NORMALIZED_SCORE)) {
                        // Float.parseFloat ignores surrounding whitespace in the buffer; text that
                        // cannot be parsed throws and aborts the whole parse.
                        review.setNormalizedScore(Float.parseFloat(builder.toString()));
                    } else if (localName.equalsIgnoreCase(DISPLAY_SCORE)) {
                        review.setDisplayScore(builder.toString());
                    } else if (localName.equalsIgnoreCase(SCORE) && !isImages) {
                        review.setScore(Float.parseFloat(builder.toString()));
                    } else if (localName.equalsIgnoreCase(PUBLICATION_DATE_SHORT)) {
                        review.setPublicationDateShort(builder.toString());
                    } else if (localName.equalsIgnoreCase(ELAPSED_SINCE_ADDED)) {
                        review.setElapsedSinceAdded(builder.toString());
                    } else if (localName.equalsIgnoreCase(IMAGES)) {
                        isImages = false;
                    }

                    // Review-source fields are checked by their own flag, separately from the
                    // chain above.
                    if (isReviewSource) {
                        if (localName.equalsIgnoreCase(URI)) {
                            reviewSource.setUri(builder.toString());
                        } else if (localName.equalsIgnoreCase(NAME)) {
                            reviewSource.setName(builder.toString());
                        } else if (localName.equalsIgnoreCase(REVIEW_SOURCE)) {
                            isReviewSource = false;
                            review.setReviewSource(reviewSource);
                        }
                    }

                    if (localName.equalsIgnoreCase(REVIEW)) {
                        isReview = false;
                        reviews.add(review);
                    }
                }

                if (localName.equalsIgnoreCase(REVIEWS)) {
                    isReviews = false;
                    aggregatedReview.setReviews(reviews);
                }

            } else if (isSubject) {
                if (isMappings) {
                    if (isMapping) {
                        if (localName.equalsIgnoreCase(PARTNER)) {
                            mapping.setPartner(builder.toString());
                        } else if (localName.equalsIgnoreCase(ID)) {
                            // Integer.parseInt does not trim, so the id text must be digits only;
                            // a NumberFormatException ends the parse.
                            mapping.setId(Integer.parseInt(builder.toString()));
                        }

                        if (localName.equalsIgnoreCase(MAPPING)) {
                            isMapping = false;
                            mappings.add(mapping);
                        }
                    }

                    if (localName.equalsIgnoreCase(MAPPINGS)) {
                        isMappings = false;
                        subject.setMappings(mappings);
                    }
                } else if (localName.equalsIgnoreCase(TITLE)) {
                    subject.setTitle(builder.toString());
                } else if (localName.equalsIgnoreCase(ARTIST)) {
                    subject.setArtist(builder.toString());
                }

                if (localName.equalsIgnoreCase(SUBJECT)) {
                    isSubject = false;
                    aggregatedReview.setSubject(subject);
                }
            } else if (isCollectionInfo) {
                if (localName.equalsIgnoreCase(COUNT)) {
                    collectionInfo.setCount(Integer.parseInt(builder.toString()));
                } else if (localName.equalsIgnoreCase(FORMATTED_SCORE)) {
                    collectionInfo.setFormattedScore(Float.parseFloat(builder.toString()));
                }

                if (localName.equalsIgnoreCase(COLLECTION_INFO)) {
                    isCollectionInfo = false;
                    aggregatedReview.setCollectionInfo(collectionInfo);
                }
            }

            // A finished aggregated review is stored only inside items, and a HashMap put with an
            // id already present replaces the earlier entry. Outside items the flag stays set, and
            // the object stays reachable through getAggregatedReview.
            if (isItems) {
                if (localName.equalsIgnoreCase(AGGREGATED_REVIEW)) {
                    isAggregatedReview = false;
                    items.put(aggregatedReview.getId(), aggregatedReview);
                }
            }
        }

        // Clearing after every end tag means each leaf sees only the text that arrived since the
        // previous closing tag.
        builder.setLength(0);
    }

    @Override
    public void startDocument() throws SAXException {
        super.startDocument();
        // Each document gets a fresh buffer; characters and endElement depend on it, so the
        // handler works only after startDocument has fired.
        builder = new StringBuilder();
    }

    /**
     * Items and aggregated-review are tested first, so their flags are set before the nested
     * checks below run for the same tag. Inside an aggregated review, each container tag creates
     * its object and list only when its parent's flag is already set, so a review outside reviews
     * or a mapping outside mappings is ignored.
     */
    @Override
    public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException {
        super.startElement(uri, localName, name, attributes);

        if (localName.equalsIgnoreCase(ITEMS)) {
            isItems = true;
            items = new HashMap<>();
        } else if (localName.equalsIgnoreCase(AGGREGATED_REVIEW)) {
            isAggregatedReview = true;
            aggregatedReview = new AggregatedReview();
        }

        if (isAggregatedReview) {
            if (localName.equalsIgnoreCase(REVIEWS)) {
                isReviews = true;
                reviews = new ArrayList<>();
            } else if (isReviews) {
                // The review's link comes from its attribute, not from its text.
                if (localName.equalsIgnoreCase(REVIEW) && attributes != null) {
                    isReview = true;
                    review = new Review();
                    review.setLink(attributes.getValue(LINK));
                } else if (isReview) {
                    if (localName.equalsIgnoreCase(QUOTES)) {
                        isQuotes = true;
                        quotes = new ArrayList<>();
                    } else if (isQuotes) {
                        if (localName.equalsIgnoreCase(QUOTE)) {
                            isQuote = true;
                            quote = new Quote();
                        }
                    } else if (localName.equalsIgnoreCase(IMAGES)) {
                        isImages = true;
                    } else if (isImages) {
                        // These three names are compared case-sensitively, unlike the other tags,
                        // and each reads its URL from the link attribute.
                        if (localName.equals(SMALL_LOGO) && attributes != null) {
                            review.setSmallLogoUrl(attributes.getValue(LINK));
                        } else if (localName.equals(LARGE_LOGO) && attributes != null) {
                            review.setLargeLogoUrl(attributes.getValue(LINK));
                        } else if (localName.equals(SCORE) && attributes != null) {
                            review.setScoreImageUrl(attributes.getValue(LINK));
                        }
                    } else if (localName.equalsIgnoreCase(REVIEW_SOURCE)) {
                        isReviewSource = true;
                        reviewSource = new ReviewSource();
                    }
                }
            } else if (localName.equalsIgnoreCase(SUBJECT)) {
                isSubject = true;
                subject = new Subject();
            } else if (isSubject) {
                if (localName.equalsIgnoreCase(MAPPINGS)) {
                    isMappings = true;
                    mappings = new ArrayList<>();
                } else if (isMappings) {
                    if (localName.equalsIgnoreCase(MAPPING)) {
                        isMapping = true;
                        mapping = new Mapping();
                    }
                }
            } else if (localName.equalsIgnoreCase(COLLECTION_INFO)) {
                isCollectionInfo = true;
                collectionInfo = new CollectionInfo();
            }
        }
    }
}
