/*
 * Reads hand-written server JSON bodies with one shared, default-configured ObjectMapper and
 * checks the getters the app reads afterwards. The checks cover renamed and flattened nested
 * fields, dates given either as ISO strings or as epoch-millisecond numbers, bodies carrying keys
 * the models do not use, and values derived from a body, such as a subscription's offline grace
 * end or a search suggestion's kind. Each test builds its JSON inline and reads it through read(),
 * or through a TypeReference for generic pages, then asserts; no test shares state with another.
 */
package com.sellenia.wamp.model;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sellenia.wamp.enums.SearchKind;
import com.sellenia.wamp.enums.SoundQuality;
import com.sellenia.wamp.enums.StreamResponseType;
import com.sellenia.wamp.enums.StreamSource;

import org.junit.Test;

import java.util.Calendar;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The server's JSON bodies (api.md sections 1 and 8) read with a default ObjectMapper, as the
 * app's JacksonConverter does, and the values the jobs then read from them.
 */
public class ServerBodiesTest {

    /**
     * Left at Jackson's defaults and never reconfigured, so sharing one instance across all tests
     * cannot carry settings from one test into another.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    // 2015-01-01T00:00:00Z and 2015-06-01T00:00:00Z
    private static final long JAN_1 = 1420070400000L;
    /**
     * Both are epoch milliseconds in UTC. The tests put them into bodies as JSON numbers and
     * compare them with what the models return for ISO strings, so a body may carry either form of
     * the same instant.
     */
    private static final long JUN_1 = 1433116800000L;

    /**
     * Only for non-generic types: a Class token loses a JsonList's element type, so generic pages
     * are read with a TypeReference instead.
     */
    private static <T> T read(String json, Class<T> type) throws Exception {
        return MAPPER.readValue(json, type);
    }

    @Test
    public void playlistFlattensCreatorAndDatesAndKeepsItsType() throws Exception {
        // created is an ISO string with a +0000 offset and lastUpdated a plain number, so both
        // date forms are read on one object; title and numberOfTracks come back through
        // getPlaylistName and getCount.
        Playlist own = read("{\"uuid\":\"u-1\",\"title\":\"Mine\",\"numberOfTracks\":3,\"duration\":600,"
                + "\"description\":\"d\",\"type\":\"USER\",\"creator\":{\"id\":42,\"name\":\"me\"},"
                + "\"created\":\"2015-01-01T00:00:00.000+0000\",\"lastUpdated\":" + JUN_1
                + ",\"squareImage\":\"x\"}", Playlist.class);
        // An empty creator object leaves the owner id at the int default 0, which the second pair
        // of asserts relies on.
        Playlist editorial = read("{\"uuid\":\"u-2\",\"title\":\"Picks\",\"type\":\"EDITORIAL\",\"creator\":{}}",
                Playlist.class);

        assertEquals("Mine", own.getPlaylistName());
        assertEquals(3, own.getCount());
        assertEquals("USER", own.getType());
        // Owner id decides editability and DB storage (compared with Login.userId).
        assertEquals(42, own.getProfileId());
        // The ISO creation string must read back as exactly the millisecond value JAN_1 holds.
        assertEquals(JAN_1, own.getRegisteredDate());
        assertEquals(JUN_1, own.getLastUpdated());

        assertEquals("EDITORIAL", editorial.getType());
        assertEquals(0, editorial.getProfileId());
    }

    @Test
    public void favoriteWrapperTakesItsDateFromCreatedAndThePlaylistFromItem() throws Exception {
        // Two created values are nested here: the wrapper's (JUN_1) must become the date added,
        // the inner playlist's (JAN_1) its registration date, so mixing them up fails both of the
        // last asserts.
        JsonList.FavoritePlaylist page = read("{\"limit\":1,\"offset\":0,\"totalNumberOfItems\":1,\"items\":"
                + "[{\"created\":" + JUN_1 + ",\"item\":{\"uuid\":\"u-3\",\"title\":\"Fav\",\"numberOfTracks\":7,"
                + "\"type\":\"USER\",\"creator\":{\"id\":5,\"name\":\"x\"},\"created\":" + JAN_1 + "}}]}",
                JsonList.FavoritePlaylist.class);

        FavoritePlaylist favorite = page.getItems().get(0);
        assertEquals("u-3", favorite.getUuid());
        assertEquals("Fav", favorite.getPlaylistName());
        assertEquals(7, favorite.getCount());
        assertEquals(5, favorite.getProfileId());
        assertEquals(JAN_1, favorite.getRegisteredDate());
        assertEquals(JUN_1, favorite.getDateAdded());
    }

    @Test
    public void sessionCarriesItsClientForTheOfflineCalls() throws Exception {
        // The client object carries a null authorisation date and an unused extra key; the read
        // must still succeed and expose the client's id, unique key and offline flag.
        Session session = read("{\"sessionId\":\"s-1\",\"userId\":42,\"countryCode\":\"NO\",\"channelId\":1,"
                + "\"partnerId\":3,\"client\":{\"id\":7,\"name\":\"Phone\",\"uniqueKey\":\"dev-1\","
                + "\"authorizedForOffline\":true,\"authorizedForOfflineDate\":null,"
                + "\"lastLogin\":\"2015-01-01T00:00:00.000+0000\",\"created\":\"2015-01-01T00:00:00.000+0000\","
                + "\"numberOfOfflineAlbums\":2,\"numberOfOfflinePlaylists\":0,\"extra\":1}}", Session.class);

        assertEquals("s-1", session.getSessionId());
        assertEquals(3, session.getPartnerId());
        assertEquals(7, session.getClient().getId());
        assertEquals("dev-1", session.getClient().getUniqueKey());
        assertTrue(session.getClient().isAuthorizedForOffline());
        // getLastLogin returns a Date; getTime gives the milliseconds compared with JAN_1.
        assertEquals(JAN_1, session.getClient().getLastLogin().getTime());
    }

    @Test
    public void subscriptionTypeHiFiAndOfflineGraceFollowTheBody() throws Exception {
        UserSubscription premium = read("{\"validUntil\":\"2015-01-01T00:00:00.000+0000\",\"status\":\"ACTIVE\","
                + "\"highestSoundQuality\":\"LOSSLESS\",\"subscription\":{\"id\":1,\"name\":\"Premium\","
                + "\"type\":\"PREMIUM\",\"daysInPeriod\":30,\"price\":99}}", UserSubscription.class);
        // Here the type is written Basic in mixed case and validUntil as a number; the basic flag
        // must still come out true.
        UserSubscription basic = read("{\"validUntil\":" + JAN_1 + ",\"highestSoundQuality\":\"HIGH\","
                + "\"subscription\":{\"id\":2,\"type\":\"Basic\"}}", UserSubscription.class);

        assertFalse(premium.isBasicSubscription());
        // Hi-fi follows highestSoundQuality in these two bodies: LOSSLESS gives true, HIGH gives
        // false.
        assertTrue(premium.isHifiAvailable());
        assertTrue(basic.isBasicSubscription());
        assertFalse(basic.isHifiAvailable());

        // The expected grace end is rebuilt in the default time zone as validUntil plus 15
        // calendar days; with no clock change in between that is JAN_1 + 1,296,000,000 ms, and
        // comparing Dates pins it to the millisecond.
        Calendar grace = Calendar.getInstance();
        grace.setTimeInMillis(JAN_1);
        grace.add(Calendar.DAY_OF_MONTH, 15);
        assertEquals(grace.getTime(), premium.getAllowOfflineUntil());
    }

    @Test
    public void userGivesItsIdFacebookLinkAndDisplayName() throws Exception {
        // facebookUid exceeds the int range, so the getter must return it as a long for the assert
        // to pass. The date-only birth date and the extra key must not stop the read.
        User named = read("{\"id\":42,\"username\":\"a@b.c\",\"firstName\":\"Ann\",\"lastName\":\"Berg\","
                + "\"email\":\"a@b.c\",\"picture\":\"ab-cd\",\"facebookUid\":1234567890123,\"newsletter\":true,"
                + "\"gender\":\"f\",\"dateOfBirth\":\"1980-05-17\",\"extra\":0}", User.class);
        // An empty first name and no last name leave the display name to fall back to the
        // username.
        User bare = read("{\"id\":43,\"username\":\"c@d.e\",\"firstName\":\"\",\"facebookUid\":0}", User.class);

        assertEquals(42L, named.getId());
        assertEquals(1234567890123L, named.getFacebookUid());
        // With a first and a last name, the display name joins them with one space.
        assertEquals("Ann Berg", named.getDisplayName(null));
        assertEquals("c@d.e", bare.getDisplayName(null));
        assertEquals(0L, bare.getFacebookUid());
    }

    @Test
    public void promotionsKeepTypeAndArtifactIdAsText() throws Exception {
        // artifactId is a number in the first item and a string in the second; both come back as
        // text, so one field serves album ids and playlist uuids alike.
        JsonList<PromotionElement> page = MAPPER.readValue("{\"limit\":20,\"offset\":0,\"totalNumberOfItems\":2,"
                + "\"items\":[{\"header\":\"H\",\"subHeader\":\"S\",\"imageId\":\"ab-cd\",\"type\":\"ALBUM\","
                + "\"artifactId\":5},{\"type\":\"PLAYLIST\",\"artifactId\":\"u-1\",\"group\":\"x\"}]}",
                new TypeReference<JsonList<PromotionElement>>() { });

        List<PromotionElement> items = page.getItems();
        assertEquals("ALBUM", items.get(0).getType());
        assertEquals("5", items.get(0).getArtifactId());
        assertEquals("ab-cd", items.get(0).getImageId());
        assertEquals("u-1", items.get(1).getArtifactId());
    }

    @Test
    public void autocompleteItemsBecomeSuggestionsByType() throws Exception {
        // Each item's inner object has the shape its type names: an album with its artist, a track
        // with its album and artist, a playlist with a uuid.
        JsonList<Autocomplete> page = MAPPER.readValue("{\"limit\":3,\"offset\":0,\"totalNumberOfItems\":3,\"items\":["
                + "{\"type\":\"ALBUM\",\"item\":{\"id\":5,\"title\":\"T\",\"artist\":{\"id\":7,\"name\":\"A\"}}},"
                + "{\"type\":\"TRACK\",\"item\":{\"id\":9,\"title\":\"S\",\"album\":{\"id\":5},"
                + "\"artist\":{\"id\":7,\"name\":\"A\"}}},"
                + "{\"type\":\"PLAYLIST\",\"item\":{\"uuid\":\"u-1\",\"title\":\"P\"},\"score\":1}]}",
                new TypeReference<JsonList<Autocomplete>>() { });

        // The suggestion is built from the parsed item, and its kind, id and secondary fields are
        // chosen by the item's type.
        SearchSuggestion album = new SearchSuggestion(page.getItems().get(0));
        SearchSuggestion track = new SearchSuggestion(page.getItems().get(1));
        SearchSuggestion playlist = new SearchSuggestion(page.getItems().get(2));

        assertEquals(SearchKind.ALBUM, album.getKind());
        assertEquals("5", album.getId());
        // For an album the secondary id is its artist's id (7); for a track it is its album's id
        // (5), with the artist's name as secondary text.
        assertEquals(7, album.getSecondaryId());
        assertEquals(SearchKind.TRACK, track.getKind());
        assertEquals(5, track.getSecondaryId());
        assertEquals("A", track.getSecondaryText());
        // A playlist's suggestion id is its uuid text, and its text is the title.
        assertEquals("u-1", playlist.getId());
        assertEquals("P", playlist.getText());
    }

    @Test
    public void streamUrlFromTheServerIsAPlayableOnlineStream() throws Exception {
        // playTimeLeftInMinutes of -1 must still give an OK response type, and a body that names
        // no source must be reported as an online stream.
        StreamUrl streamUrl = read("{\"url\":\"http://127.0.0.1:8080/audio/9.m4a\",\"trackId\":9,"
                + "\"soundQuality\":\"HIGH\",\"playTimeLeftInMinutes\":-1}", StreamUrl.class);

        assertEquals(9, streamUrl.getTrackId());
        assertEquals(SoundQuality.HIGH, streamUrl.getSoundQuality());
        assertEquals("http://127.0.0.1:8080/audio/9.m4a", streamUrl.getUrl());
        assertEquals(StreamResponseType.OK, streamUrl.getStreamResponseType());
        assertEquals(StreamSource.ONLINE, streamUrl.getStreamSource());
    }
}
