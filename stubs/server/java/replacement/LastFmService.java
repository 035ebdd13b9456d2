// Local stand-in for the Last.fm web service 2.0 (ws.audioscrobbler.com/2.0/), on replacement.MusicServer.
package replacement;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Answers form POSTs to /2.0/ by their "method": auth.getMobileSession (username, authToken =
 * md5(username + md5(password))), track.updateNowPlaying, track.scrobble and track.removeNowPlaying
 * (each with the session key "sk"). Every call must carry a known api_key and api_sig = md5 of the
 * parameters' names and values sorted by name (format, callback and api_sig left out) followed by
 * the key's secret. Replies are &lt;lfm status="ok"&gt; or &lt;lfm status="failed"&gt;&lt;error code="N"&gt;.
 *
 * Held for tests: accounts (username -> password), sessions (key -> username), nowPlaying
 * (username -> track), scrobbles (in the order they came).
 */
public class LastFmService extends OutsideHandler {

    /** The app's API key and secret (the placeholders of factory/LastFmServerFactory). */
    public static final String API_KEY = "YOUR_LASTFM_API_KEY";
    public static final String API_SECRET = "YOUR_LASTFM_API_SECRET";

    /** One scrobble or now-playing entry as the service keeps it. */
    public static class Play {
        public String user;
        public String artist;
        public String track;
        public String album;
        public long duration;
        public long timestamp;
    }

    public final Map<String, String> accounts = new ConcurrentHashMap<String, String>();
    public final Map<String, String> sessions = new ConcurrentHashMap<String, String>();
    public final Map<String, Play> nowPlaying = new ConcurrentHashMap<String, Play>();
    public final List<Play> scrobbles = Collections.synchronizedList(new ArrayList<Play>());

    LastFmService() {
        accounts.put("alicefm", "alicefm-password");
    }

    @Override
    void answer(Router.Req r) throws IOException {
        Map<String, String> p = r.method.equals("POST") ? r.form : r.query;
        String method = p.get("method");
        if (!API_KEY.equals(p.get("api_key"))) {
            fail(r, 403, 10, "Invalid API key - You must be granted a valid key by last.fm");
            return;
        }
        if (p.get("api_sig") == null || !p.get("api_sig").equals(signature(p, API_SECRET))) {
            fail(r, 403, 13, "Invalid method signature supplied");
            return;
        }
        if ("auth.getMobileSession".equals(method)) {
            String user = p.get("username");
            String password = user == null ? null : accounts.get(user);
            if (password == null || !md5(user + md5(password)).equals(p.get("authToken"))) {
                fail(r, 403, 4, "Authentication Failed - You do not have permissions to access the service");
                return;
            }
            String key = UUID.randomUUID().toString().replace("-", "");
            sessions.put(key, user);
            ok(r, "<session><name>" + xml(user) + "</name><key>" + key + "</key><subscriber>0</subscriber></session>");
            return;
        }
        String user = p.get("sk") == null ? null : sessions.get(p.get("sk"));
        if (method == null || !method.startsWith("track.")) {
            fail(r, 400, 3, "Invalid Method - No method with that name in this package");
        } else if (user == null) {
            fail(r, 403, 9, "Invalid session key - Please re-authenticate");
        } else if (method.equals("track.updateNowPlaying")) {
            nowPlaying.put(user, play(user, p));
            ok(r, "<nowplaying><track>" + xml(p.get("track")) + "</track></nowplaying>");
        } else if (method.equals("track.scrobble")) {
            scrobbles.add(play(user, p));
            ok(r, "<scrobbles accepted=\"1\" ignored=\"0\"/>");
        } else if (method.equals("track.removeNowPlaying")) {
            nowPlaying.remove(user);
            ok(r, "");
        } else {
            fail(r, 400, 3, "Invalid Method - No method with that name in this package");
        }
    }

    /** The scrobbles of one Last.fm user, oldest first. */
    public List<Play> scrobblesOf(String user) {
        List<Play> result = new ArrayList<Play>();
        synchronized (scrobbles) {
            for (Play play : scrobbles) {
                if (play.user.equals(user)) {
                    result.add(play);
                }
            }
        }
        return result;
    }

    private static Play play(String user, Map<String, String> p) {
        Play play = new Play();
        play.user = user;
        play.artist = p.get("artist");
        play.track = p.get("track");
        play.album = p.get("album");
        play.duration = p.get("duration") == null ? 0 : Long.parseLong(p.get("duration"));
        play.timestamp = p.get("timestamp") == null ? 0 : Long.parseLong(p.get("timestamp"));
        return play;
    }

    /** md5 of every name and value sorted by name, format/callback/api_sig left out, then the secret. */
    public static String signature(Map<String, String> params, String secret) {
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, String> e : new TreeMap<String, String>(params).entrySet()) {
            if (!e.getKey().equals("format") && !e.getKey().equals("callback") && !e.getKey().equals("api_sig")) {
                text.append(e.getKey()).append(e.getValue());
            }
        }
        return md5(text.append(secret).toString());
    }

    static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void ok(Router.Req r, String content) throws IOException {
        send(r.ex, 200, "text/xml", "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<lfm status=\"ok\">" + content + "</lfm>");
    }

    private static void fail(Router.Req r, int status, int code, String message) throws IOException {
        send(r.ex, status, "text/xml", "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<lfm status=\"failed\"><error code=\""
                + code + "\">" + xml(message) + "</error></lfm>");
    }
}
