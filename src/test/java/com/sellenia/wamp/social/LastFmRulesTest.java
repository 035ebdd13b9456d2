/*
 * Checks two Last.fm rules against the replacement Last.fm server that the AppRun rule runs. The
 * first test asks for a mobile session twice: once signed with the right secret, which leaves a
 * session key mapped to alicefm, and once with another secret, which is refused with error 13. The
 * second test seeds a session and drives ScrobbleController through plays at set positions. After
 * each play it polls until the titles the server holds for alicefm equal, in order, the titles
 * expected so far.
 */
package com.sellenia.wamp.social;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sellenia.wamp.AppRun;
import com.sellenia.wamp.core.UserSession;
import com.sellenia.wamp.enums.AppMode;
import com.sellenia.wamp.lastfm.ScrobbleController;
import com.sellenia.wamp.lastfm.SimpleLastFmServer;
import com.sellenia.wamp.lastfm.WSError;
import com.sellenia.wamp.model.Track;
import com.sellenia.wamp.util.SecurePreferences;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import replacement.LastFmService;

import static com.sellenia.wamp.AppRun.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The Last.fm rules the scrobbling job rests on: every call is signed with the API secret (the
 * replacement checks the signature as the service does), and a track counts once it is 30 s or
 * longer and played half way or past four minutes.
 */
@RunWith(RobolectricTestRunner.class)
public class LastFmRulesTest {

    /**
     * The rule supplies run.server, whose lastFm part holds the sessions and scrobbles that every
     * assertion here reads.
     */
    @Rule
    public final AppRun run = new AppRun();

    @Test
    public void callsSignedWithTheSecretAreAcceptedAndOthersRefused() throws Exception {
        String root = "http://ws.audioscrobbler.com/2.0/";
        // The token is the md5 of the user name followed by the hex md5 of the password.
        String key = new SimpleLastFmServer(root, LastFmService.API_KEY, LastFmService.API_SECRET)
                .getMobileSession("alicefm", md5("alicefm" + md5("alicefm-password"))).getKey();
        assertEquals("alicefm", run.server.lastFm.sessions.get(key));
        try {
            new SimpleLastFmServer(root, LastFmService.API_KEY, "another-secret")
                    .getMobileSession("alicefm", md5("alicefm" + md5("alicefm-password")));
            fail("a wrongly signed call was accepted");
        } catch (WSError e) {
            assertTrue(e.getMessage(), e.getMessage().contains("error 13"));
        }
        // The refused call added no session, so only the one from the correctly signed call
        // remains.
        assertEquals(1, run.server.lastFm.sessions.size());
    }

    @Test
    public void aTrackOf30sOrMoreCountsAtHalfOrPastFourMinutesOnce() throws Exception {
        // The server and the device's preferences share session key "k", scrobbling is switched on
        // and the user is logged in, all before the first play.
        run.server.lastFm.sessions.put("k", "alicefm");
        SecurePreferences.getInstance().putString("lastfm_sessionkey", "k").putBoolean("lastfm_scrobble", true).apply();
        UserSession.getInstance().setAppMode(AppMode.LOGGED_IN);
        ScrobbleController scrobbler = ScrobbleController.getInstance();

        List<String> sent = new ArrayList<>();
        // The expected numbers: a 29 s track stays under 30 s and never counts. Half of 300 s is
        // 150000 ms, so 149999 misses and 150000 counts. Half of 600 s is 300000 ms, so only the
        // four-minute rule applies, and the test expects 240999 ms to miss and 241000 to count.
        play(scrobbler, track("short", 29), 29000, sent, false);
        play(scrobbler, track("before half", 300), 149999, sent, false);
        play(scrobbler, track("at half", 300), 150000, sent, true);
        play(scrobbler, track("long, 240 s", 600), 240999, sent, false);
        play(scrobbler, track("long, 241 s", 600), 241000, sent, true);

        // The same track counts once, until the player moves on.
        Track again = track("again", 100);
        play(scrobbler, again, 60000, sent, true);
        // Position 90000 is well past half of 100 s, yet no second scrobble is expected, because
        // trackChanged has not been called since the last play.
        scrobbler.scrobbleTrack(again, 90000);
        scrobbler.trackChanged();
        scrobbler.scrobbleTrack(again, 90000);
        sent.add("again");
        waitForScrobbles(sent);
    }

    private void play(ScrobbleController scrobbler, Track track, int position, List<String> sent, boolean counts) {
        // Every track built here has id 1, and each play starts with trackChanged as a new track
        // would.
        scrobbler.trackChanged();
        scrobbler.scrobbleTrack(track, position);
        if (counts) {
            sent.add(track.getTitle());
        }
        // The wait runs even when nothing should count, so an unexpected scrobble shows up as an
        // extra title that makes this or a later wait fail.
        waitForScrobbles(sent);
    }

    private void waitForScrobbles(final List<String> titles) {
        waitFor("Last.fm holds " + titles, () -> {
            List<String> held = new ArrayList<>();
            for (LastFmService.Play play : run.server.lastFm.scrobblesOf("alicefm")) {
                held.add(play.track);
            }
            // List equality checks order and count, so a duplicate or a scrobble out of play order
            // never matches.
            return held.equals(titles);
        });
    }

    private static Track track(String title, int duration) throws Exception {
        // The title goes into the JSON unescaped, so titles must not contain quotes. The duration
        // is in seconds, while play positions are in milliseconds.
        return new ObjectMapper().readValue("{\"id\":1,\"title\":\"" + title + "\",\"duration\":" + duration
                + ",\"artist\":{\"id\":7,\"name\":\"A\"},\"album\":{\"id\":5,\"title\":\"B\"}}", Track.class);
    }

    private static String md5(String text) throws Exception {
        // %032x pads the positive BigInteger so that a digest with leading zero bytes still gives
        // 32 hex digits.
        return String.format("%032x", new java.math.BigInteger(1,
                java.security.MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"))));
    }
}
