/*
 * Chooses the request URL from what is asked for, fetches it and runs the SAX handler over the
 * response, returning null whenever the fetch or the parse fails.
 */
package com.sellenia.wamp.popyoular;

import com.sellenia.wamp.enums.CriticsFavoritesItemType;
import com.sellenia.wamp.model.popyoular.AggregatedReview;
import com.sellenia.wamp.model.popyoular.CriticsFavoritesItem;

import java.util.Map;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

public class SaxPopyoularParser extends AbstractPopyoularParser {
    public Map<Integer, AggregatedReview> getAggregatedReviews(CriticsFavoritesItem criticsFavoritesItem) {
        // The three rolling windows use rising minimum review counts of 2, 4 and 5; any other item
        // type asks for that item's own toplist.
        if (criticsFavoritesItem.getCriticsFavoritesItemType() == CriticsFavoritesItemType.LAST_WEEKS) {
            setUrl("weeks", 2);
        } else if (criticsFavoritesItem.getCriticsFavoritesItemType() == CriticsFavoritesItemType.LAST_MONTHS) {
            setUrl("months", 4);
        } else if (criticsFavoritesItem.getCriticsFavoritesItemType() == CriticsFavoritesItemType.LAST_YEARS) {
            setUrl("years", 5);
        } else {
            setUrl(criticsFavoritesItem);
        }

        PopyoularHandler popyoularHandler = parse();

        return popyoularHandler != null ? popyoularHandler.getAggregatedReviews() : null;
    }

    public AggregatedReview getAggregatedReview(int albumId) {
        setUrl(albumId);

        PopyoularHandler popyoularHandler = parse();

        return popyoularHandler != null ? popyoularHandler.getAggregatedReview() : null;
    }

    @Override
    protected PopyoularHandler parse() {
        SAXParserFactory factory = SAXParserFactory.newInstance();
        // Namespace awareness makes the parser report local names, which the handler matches on.
        factory.setNamespaceAware(true);
        PopyoularHandler popyoularHandler;

        try {
            SAXParser saxParser = factory.newSAXParser();
            popyoularHandler = new PopyoularHandler();
            // When getInputStream returns null, parse throws IllegalArgumentException, so a failed
            // request also ends in the catch below.
            saxParser.parse(getInputStream(), popyoularHandler);
        } catch (Exception e) {
            //swallow exception
            popyoularHandler = null;
        }

        return popyoularHandler;
    }
}
