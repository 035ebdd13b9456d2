package com.sellenia.wamp.search;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sellenia.wamp.AppRun;
import com.sellenia.wamp.database.dao.SearchHistoryDao;
import com.sellenia.wamp.enums.SearchKind;
import com.sellenia.wamp.enums.SearchType;
import com.sellenia.wamp.misc.Utils;
import com.sellenia.wamp.model.Autocomplete;
import com.sellenia.wamp.model.SearchHistoryItem;
import com.sellenia.wamp.model.SearchSuggestion;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The rules search rests on: suggestions as Utils.getSearchSuggestion makes them from the server's
 * autocomplete, and the search history as SearchHistoryDao keeps it.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchRulesTest {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    @Rule
    public final AppRun run = new AppRun();

    private static List<String> ids(List<SearchSuggestion> suggestions) {
        List<String> ids = new ArrayList<>();
        for (SearchSuggestion suggestion : suggestions) {
            ids.add(suggestion.getKind() + " " + suggestion.getId() + " " + suggestion.getSecondaryId() + " "
                    + suggestion.getText() + " / " + suggestion.getSecondaryText());
        }
        return ids;
    }

    @Test
    public void suggestionsTakeTheServersFirstRowsThenGroupThemByType() {
        assertNull(Utils.getSearchSuggestion("", 10));
        assertNull(Utils.getSearchSuggestion(null, 10));

        // The server's first three for "nord": the playlist (title starts with it), the artist,
        // an album. Albums carry their artist, tracks their album id and artist.
        assertEquals(Arrays.asList(
                "ARTIST 103 0 Kari Nordmann / null",
                "ALBUM 204 103 Quiet Rooms / Kari Nordmann",
                "PLAYLIST e0000000-0000-4000-8000-000000000501 0 Nordic Chill / null"),
                ids(Utils.getSearchSuggestion("nord", 3)));
        assertEquals(Arrays.asList("TRACK 312 204 Candle / Kari Nordmann"), ids(Utils.getSearchSuggestion("candle", 10)));

        // With the server gone the dropdown gets no rows rather than nothing at all.
        run.server.stop();
        assertTrue(Utils.getSearchSuggestion("nord", 10).isEmpty());
    }

    private static SearchHistoryItem picked(String type, String itemJson) throws Exception {
        Autocomplete autocomplete = MAPPER.readValue("{\"type\":\"" + type + "\",\"item\":" + itemJson + "}", Autocomplete.class);
        return new SearchHistoryItem(new SearchSuggestion(autocomplete));
    }

    /** Each entry gets its own dateSearched, as entries made by a person do. */
    private static void add(SearchHistoryItem item) {
        SearchHistoryDao.addSearchHistory(item);
        long now = System.currentTimeMillis();
        while (System.currentTimeMillis() == now) {
            Thread.yield();
        }
    }

    private static List<String> texts(boolean offline) {
        List<String> texts = new ArrayList<>();
        List<SearchHistoryItem> items = SearchHistoryDao.getSearchHistory(offline);
        if (items != null) {
            for (SearchHistoryItem item : items) {
                texts.add(item.getText());
            }
        }
        return texts;
    }

    @Test
    public void historyMovesRepeatsToTheTopKeepsOfflineApartAndTrimsEachToFifteen() throws Exception {
        assertNull(SearchHistoryDao.getSearchHistory(false));

        add(new SearchHistoryItem("polar", false));
        add(picked("ALBUM", "{\"id\":\"204\",\"title\":\"Quiet Rooms\",\"artist\":{\"id\":103,\"name\":\"Kari Nordmann\"}}"));
        add(new SearchHistoryItem("fjord", true));
        add(new SearchHistoryItem(" polar ", false));
        // The same album picked again under another title is still the one entry.
        add(picked("ALBUM", "{\"id\":\"204\",\"title\":\"Quiet Rooms (again)\",\"artist\":{\"id\":103,\"name\":\"Kari Nordmann\"}}"));
        assertEquals(Arrays.asList("Quiet Rooms (again)", "polar"), texts(false));
        assertEquals(Arrays.asList("fjord"), texts(true));
        SearchHistoryItem album = SearchHistoryDao.getSearchHistory(false).get(0);
        assertEquals(SearchType.ALBUM, album.getSearchType());
        assertEquals(103, album.getSecondaryId());
        assertEquals("Kari Nordmann", album.getSecondaryText());

        // Sixteen more online searches: the fifteen newest stay, offline ones are untouched.
        List<String> newest = new ArrayList<>();
        for (int i = 1; i <= 16; i++) {
            add(new SearchHistoryItem("q" + i, false));
            newest.add(0, "q" + i);
        }
        assertEquals(newest.subList(0, 15), texts(false));
        assertEquals(Arrays.asList("fjord"), texts(true));

        SearchHistoryDao.clearSearchHistory();
        assertNull(SearchHistoryDao.getSearchHistory(false));
        assertNull(SearchHistoryDao.getSearchHistory(true));
    }
}
