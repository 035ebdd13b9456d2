/*
 * Checks how a single page of a paged playlist list, parsed from JSON, reports its items, its
 * emptiness, and whether paging has reached the total.
 */
package com.sellenia.wamp.model;

import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class JsonListTest {

    private final ObjectMapper mapper = new ObjectMapper();

    /**
     * Parses one page with Jackson; unknown fields must be tolerated, as the second test's
     * "unknown" key shows.
     */
    private JsonList.Playlist page(String json) throws Exception {
        return mapper.readValue(json, JsonList.Playlist.class);
    }

    @Test
    public void pagingEndsWhenOffsetPlusLimitReachesTheTotal() throws Exception {
        JsonList.Playlist first = page("{\"limit\":2,\"offset\":0,\"totalNumberOfItems\":3,\"items\":"
                + "[{\"uuid\":\"a\",\"title\":\"One\"},{\"uuid\":\"b\",\"title\":\"Two\"}]}");
        assertEquals(2, first.getItems().size());
        assertEquals("b", first.getItems().get(1).getUuid());
        assertFalse(first.hasFetchedAllItems());
        assertFalse(first.isEmpty());

        JsonList.Playlist last = page("{\"limit\":2,\"offset\":2,\"totalNumberOfItems\":3,\"items\":"
                + "[{\"uuid\":\"c\",\"title\":\"Three\"}]}");
        // offset 2 + limit 2 = 4 reaches the total of 3, so paging ends; the first page had 0 + 2
        // = 2, below 3.
        assertTrue(last.hasFetchedAllItems());
    }

    @Test
    public void missingItemsCountAsEmptyAndAnEmptyTotalIsFetched() throws Exception {
        // No items key and a total of 0: isEmpty holds, and 0 + 20 ≥ 0 counts as all fetched.
        JsonList.Playlist none = page("{\"limit\":20,\"offset\":0,\"totalNumberOfItems\":0,\"unknown\":1}");
        assertTrue(none.isEmpty());
        assertTrue(none.hasFetchedAllItems());
    }
}
