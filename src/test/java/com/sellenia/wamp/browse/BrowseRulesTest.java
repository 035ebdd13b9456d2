package com.sellenia.wamp.browse;

import android.text.SpannableStringBuilder;
import android.text.style.ClickableSpan;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sellenia.wamp.AppRun;
import com.sellenia.wamp.HomeFragmentActivity;
import com.sellenia.wamp.adapter.BaseArrayAdapter;
import com.sellenia.wamp.adapter.PagingAdapter;
import com.sellenia.wamp.cache.RuntimeCache;
import com.sellenia.wamp.database.dao.AlbumDao;
import com.sellenia.wamp.database.dao.PlaylistDao;
import com.sellenia.wamp.database.dao.PlaylistTracksDao;
import com.sellenia.wamp.factory.AlbumFactory;
import com.sellenia.wamp.factory.PlaylistFactory;
import com.sellenia.wamp.misc.EndlessScroller;
import com.sellenia.wamp.misc.Utils;
import com.sellenia.wamp.model.Album;
import com.sellenia.wamp.model.EditorialItem;
import com.sellenia.wamp.model.Playlist;
import com.sellenia.wamp.model.Track;
import com.sellenia.wamp.util.EditorialItemUtils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;

import replacement.Store;

import static com.sellenia.wamp.AppRun.app;
import static com.sellenia.wamp.browse.BrowseSteps.logInToHome;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

/**
 * The rules the browsing jobs rest on: where AlbumFactory and PlaylistFactory take a record from,
 * EditorialItemUtils, the endless scroller's paging, and the review text's link spans.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class BrowseRulesTest {

    private static final ObjectMapper JSON = new ObjectMapper();

    @Rule
    public final AppRun run = new AppRun();

    private static Album album(int id, String title, boolean streamReady) throws Exception {
        return JSON.readValue("{\"id\":" + id + ",\"title\":\"" + title + "\",\"streamReady\":" + streamReady + "}", Album.class);
    }

    private static String albumTitle(int id) {
        return AlbumFactory.getInstance().getAlbumObservable(id).toBlocking().single().getTitle();
    }

    /**
     * RuntimeCache keeps albums in a map that is weak on the boxed id, which nothing else holds: an
     * entry for an id above 127 is gone at the next garbage collection, and the lookup then goes on
     * to the server. The cache's cases use ids of the JVM's Integer cache (-128 to 127), whose boxes
     * live for good, and that the server lacks unless the test gives it one.
     */
    @Test
    public void anAlbumComesFromTheCacheThenTheDatabaseThenTheServer() throws Exception {
        logInToHome(run);

        // The cache's stream-ready copy comes before the stored one.
        AlbumDao.addAlbumToOffline(album(105, "Stored copy", true));
        RuntimeCache.getInstance().addAlbum(album(105, "Cached copy", true));
        assertEquals("Cached copy", albumTitle(105));

        // Not cached: the stored copy, which is cached from then on.
        AlbumDao.addAlbumToOffline(album(104, "Stored copy", true));
        assertEquals("Stored copy", albumTitle(104));
        assertEquals("Stored copy", RuntimeCache.getInstance().getAlbum(104).getTitle());

        // Neither: the server's, cached.
        Store.Album served = new Store.Album();
        served.id = 102;
        served.title = "Served copy";
        served.artistId = run.server.store().album(202).artistId;
        served.streamReady = true;
        synchronized (run.server.store()) {
            run.server.store().albums.put(served.id, served);
        }
        assertEquals("Served copy", albumTitle(102));
        assertEquals("Served copy", RuntimeCache.getInstance().getAlbum(102).getTitle());

        // A stored copy that is not stream-ready is asked again, and the store updated.
        AlbumDao.addAlbumToOffline(album(201, "Old copy", false));
        assertEquals("Polar Night", albumTitle(201));
        assertEquals("Polar Night", AlbumDao.getAlbum(201).getTitle());
    }

    private static Playlist playlist(String uuid) {
        return PlaylistFactory.getInstance().getPlaylistObservable(uuid).toBlocking().single();
    }

    @Test
    public void aPlaylistComesFromTheServerAndAnOfflineOneFromTheCacheOrTheDatabaseWhenTheServerFails() throws Exception {
        logInToHome(run);
        String partyStarter = "e0000000-0000-4000-8000-000000000502";
        String newThisWeek = "e0000000-0000-4000-8000-000000000503";

        Playlist fromServer = playlist(partyStarter);
        assertEquals("Party Starter", fromServer.getPlaylistName());
        assertEquals(5, fromServer.getTracks().size());

        // An offline playlist the server no longer has: the stored copy with its stored tracks.
        Playlist stored = JSON.readValue("{\"uuid\":\"" + newThisWeek + "\",\"title\":\"Stored copy\"}", Playlist.class);
        PlaylistDao.addPlaylistToOffline(stored);
        Track track = JSON.readValue("{\"id\":309,\"title\":\"Boat Song\"}", Track.class);
        PlaylistTracksDao.addPlaylistTracks(Arrays.asList(track), newThisWeek, 0);
        synchronized (run.server.store()) {
            run.server.store().playlists.remove(newThisWeek);
        }
        Playlist fromDatabase = playlist(newThisWeek);
        assertEquals("Stored copy", fromDatabase.getPlaylistName());
        assertEquals(309, fromDatabase.getTracks().get(0).getTrackId());

        // The cache's copy comes before the database's.
        RuntimeCache.getInstance().addPlaylist(JSON.readValue("{\"uuid\":\"" + newThisWeek + "\",\"title\":\"Cached copy\"}", Playlist.class));
        assertEquals("Cached copy", playlist(newThisWeek).getPlaylistName());

        // Not offline and not on the server: the error.
        try {
            playlist("e0000000-0000-4000-8000-000000000599");
            fail("a playlist nobody has");
        } catch (RuntimeException expected) {
            // the server's 404
        }
    }

    @Test
    public void theMoodCharacterFollowsThePath() throws Exception {
        assertEquals('b', EditorialItemUtils.getMoodCharacter(JSON.readValue("{\"path\":\"relax\"}", EditorialItem.class)));
        assertEquals('c', EditorialItemUtils.getMoodCharacter(JSON.readValue("{\"path\":\"party\"}", EditorialItem.class)));
        assertEquals('t', EditorialItemUtils.getMoodCharacter(JSON.readValue("{\"path\":\"events\"}", EditorialItem.class)));
        assertEquals('p', EditorialItemUtils.getMoodCharacter(JSON.readValue("{\"path\":\"focus\"}", EditorialItem.class)));
        assertEquals('p', EditorialItemUtils.getMoodCharacter(JSON.readValue("{\"path\":\"Relax\"}", EditorialItem.class)));
    }

    @Test
    public void theEndlessScrollerAsksOnceForTheNextPageNearTheEndUntilFinished() {
        BaseArrayAdapter<String> items = new BaseArrayAdapter<>(app(), 0);
        items.add(Arrays.asList(new String[20]));
        PagingAdapter paging = new PagingAdapter(app(), items);
        final int[] asked = new int[1];
        EndlessScroller scroller = new EndlessScroller(paging, new EndlessScroller.EndlessScrollerListener() {
            @Override
            public void onLoadMoreData() {
                asked[0]++;
            }
        });

        // Until the first page is in, nothing is asked.
        scroller.onScroll(null, 15, 5, 20);
        assertEquals(0, asked[0]);

        scroller.setLoading(false);
        scroller.onScroll(null, 4, 5, 20);
        assertEquals("more than 10 rows below", 0, asked[0]);
        scroller.onScroll(null, 5, 5, 20);
        assertEquals(1, asked[0]);
        assertEquals("the loading row", 21, paging.getCount());
        scroller.onScroll(null, 6, 5, 20);
        assertEquals("still loading", 1, asked[0]);

        scroller.setLoading(false);
        scroller.setFinished(true);
        scroller.onScroll(null, 15, 5, 20);
        assertEquals(1, asked[0]);
        assertEquals(20, paging.getCount());
    }

    @Test
    public void aReviewsLinksBecomeTheirTitlesAndTapTargetsOnlyWhenLoggedIn() {
        String review = "<p>See [wimpLink artistId=\"101\"]the orchestra[/wimpLink] and "
                + "[wimpLink albumId=\"204\"]Quiet Rooms[/wimpLink].</p>";

        SpannableStringBuilder loggedOut = Utils.getSpannableString(review, null);
        assertEquals("See the orchestra and Quiet Rooms.", loggedOut.toString().trim());
        assertEquals(0, loggedOut.getSpans(0, loggedOut.length(), ClickableSpan.class).length);

        HomeFragmentActivity home = logInToHome(run);
        SpannableStringBuilder text = Utils.getSpannableString(review, home);
        assertEquals("See the orchestra and Quiet Rooms.", text.toString().trim());
        ClickableSpan[] links = text.getSpans(0, text.length(), ClickableSpan.class);
        assertEquals(2, links.length);
        assertEquals("the orchestra", text.subSequence(text.getSpanStart(links[0]), text.getSpanEnd(links[0])).toString());
        assertEquals("Quiet Rooms", text.subSequence(text.getSpanStart(links[1]), text.getSpanEnd(links[1])).toString());

        assertEquals(0, Utils.getSpannableString("", home).length());
        assertEquals(0, Utils.getSpannableString(null, home).length());
    }
}
