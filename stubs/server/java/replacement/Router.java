// Local stand-in for the app's music API backend: the one handler of replacement.MusicServer.
package replacement;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

/**
 * Answers every request of replacement.MusicServer:
 * - the music API under /v1 (all 91 calls of the app's service/*Service.java),
 * - the web pages behind /properties/loginurl, signupurl and offeringsurl (/web/login, /web/signup,
 *   /web/offerings), which end with a redirect to the app's activation link,
 * - audio at the stream/offline URLs it hands out (/audio/KEY.wav, a generated tone as long as
 *   the track, with Content-Length and Range support),
 * - images by path (/images/ID PATH/WxH.jpg and /im/im?w=&h=&...), a plain generated JPEG.
 * Errors are {"status","subStatus","userMessage"} with the HTTP code mirrored in status.
 */
class Router implements HttpHandler {

    private static final ObjectMapper JSON = new ObjectMapper();
    private static final int MAX_AUTHORIZED_CLIENTS = 5;

    private final MusicServer server;
    private final Store store;
    private final Map<String, byte[]> audioCache = new ConcurrentHashMap<String, byte[]>();

    Router(MusicServer server, Store store) {
        this.server = server;
        this.store = store;
    }

    /** An error answer: HTTP status = body status. */
    static class ApiError extends RuntimeException {
        final int status;
        final int subStatus;

        ApiError(int status, int subStatus, String message) {
            super(message);
            this.status = status;
            this.subStatus = subStatus;
        }
    }

    /** One request: method, decoded path segments, query, form fields and body. */
    static class Req {
        final HttpExchange ex;
        final String method;
        final List<String> seg = new ArrayList<String>();
        final Map<String, String> query;
        final byte[] body;
        final Map<String, String> form;

        Req(HttpExchange ex) throws IOException {
            this.ex = ex;
            method = ex.getRequestMethod().toUpperCase(Locale.US);
            for (String s : ex.getRequestURI().getRawPath().split("/")) {
                if (!s.isEmpty()) {
                    seg.add(decode(s));
                }
            }
            query = parse(ex.getRequestURI().getRawQuery());
            body = readAll(ex.getRequestBody());
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            form = type != null && type.startsWith("application/x-www-form-urlencoded")
                    ? parse(new String(body, StandardCharsets.UTF_8)) : new HashMap<String, String>();
        }

        String q(String name) {
            return query.get(name);
        }

        String f(String name) {
            return form.get(name);
        }

        int intParam(String value, int fallback) {
            try {
                return value == null ? fallback : Integer.parseInt(value.trim());
            } catch (NumberFormatException e) {
                throw new ApiError(400, 1002, "Not a number: " + value);
            }
        }

        String header(String name) {
            return ex.getRequestHeaders().getFirst(name);
        }
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        try {
            Req r = new Req(ex);
            List<String> s = r.seg;
            if (s.isEmpty()) {
                html(ex, 200, page("Music server", "<p>Local music API stand-in. API under /v1.</p>"));
            } else if (s.get(0).equals("v1")) {
                Object result = api(r, s.subList(1, s.size()));
                if (result != null) {
                    json(ex, 200, result);
                }
            } else if (s.get(0).equals("audio") && s.size() == 2) {
                audio(r, s.get(1));
            } else if (s.get(0).equals("images") && s.size() >= 3) {
                images(r);
            } else if (s.size() == 2 && s.get(0).equals("im") && s.get(1).equals("im")) {
                scalableImage(r);
            } else if (s.get(0).equals("web") && s.size() == 2) {
                web(r, s.get(1));
            } else {
                throw new ApiError(404, 2001, "Not found");
            }
        } catch (ApiError e) {
            error(ex, e);
        } catch (Exception e) {
            e.printStackTrace();
            error(ex, new ApiError(500, 999, "Unknown error: " + e));
        } finally {
            ex.close();
        }
    }

    // ==== the music API =========================================================================

    private Object api(Req r, List<String> p) throws IOException {
        String m = r.method;
        int n = p.size();
        if (n == 0) {
            throw notFound();
        }
        String head = p.get(0);

        if (head.equals("login") && m.equals("POST")) {
            return login(r, p.subList(1, n));
        }
        if (head.equals("logout") && n == 1 && m.equals("POST")) {
            Store.Session session = store.activeSession(r.q("sessionId"));
            if (session != null) {
                synchronized (store) {
                    session.active = false;
                }
            }
            return empty(r);
        }
        if (head.equals("sessions") && n >= 2 && m.equals("GET")) {
            Store.Session session = store.activeSession(p.get(1));
            if (session == null) {
                throw invalidSession();
            }
            synchronized (store) {
                Store.User user = store.user(session.userId);
                Store.Client client = user.client(session.clientId);
                if (n == 3 && p.get(2).equals("client")) {
                    return client(client);
                }
                if (n == 2) {
                    return map("sessionId", session.id, "userId", user.id, "countryCode", store.countryCode,
                            "channelId", user.channelId, "partnerId", user.partnerId, "client", client(client));
                }
            }
        }
        if (head.equals("country") && n == 1 && m.equals("GET")) {
            return map("countryCode", store.countryCode);
        }
        if (head.equals("report") && n == 2 && p.get(1).equals("offlineplays") && m.equals("POST")) {
            Store.Session session = session(r);
            JsonNode plays = JSON.readTree(r.body.length == 0 ? "[]".getBytes(StandardCharsets.UTF_8) : r.body);
            synchronized (store) {
                for (JsonNode x : plays) {
                    Store.Play play = new Store.Play();
                    play.userId = session.userId;
                    play.trackId = x.path("trackId").asInt();
                    play.soundQuality = x.path("soundQuality").asText(null);
                    play.playDate = x.path("playDate").asLong();
                    play.deliveredDuration = x.path("deliveredDuration").asDouble();
                    store.plays.add(play);
                }
            }
            return empty(r);
        }
        if (head.equals("promotions") && n == 1 && m.equals("GET")) {
            Store.Session session = session(r);
            synchronized (store) {
                Store.User user = store.user(session.userId);
                String type = r.q("subscriptionType") != null ? r.q("subscriptionType") : user.subscriptionType;
                List<Object> items = new ArrayList<Object>();
                for (Store.Promotion x : store.promotions) {
                    if (x.subscriptionType == null || x.subscriptionType.equalsIgnoreCase(type)) {
                        items.add(map("header", x.header, "subHeader", x.subHeader, "imageId", x.imageId,
                                "type", x.type, "artifactId", x.artifactId));
                    }
                }
                return page(r, items);
            }
        }
        if (head.equals("properties") && n == 2 && m.equals("GET")) {
            return properties(r, p.get(1));
        }
        if (head.equals("albums") && m.equals("GET")) {
            return albums(r, p);
        }
        if (head.equals("artists") && n >= 2 && m.equals("GET")) {
            return artists(r, p);
        }
        if (head.equals("tracks") && n >= 2 && m.equals("GET")) {
            return tracks(r, p);
        }
        if (head.equals("videos") && n >= 2 && m.equals("GET")) {
            return videos(r, p);
        }
        if (head.equals("search") && n == 2 && m.equals("GET")) {
            return search(r, p.get(1));
        }
        if (head.equals("playlists") && n >= 2) {
            return playlists(r, p);
        }
        if (head.equals("users") && n >= 2) {
            return users(r, p);
        }
        if ((head.equals("featured") || head.equals("genres") || head.equals("moods")) && m.equals("GET")) {
            return editorial(r, p);
        }
        throw notFound();
    }

    // ---- login ---------------------------------------------------------------------------------

    private Object login(Req r, List<String> p) {
        String kind = join(p);
        Store.User user;
        if (kind.equals("username")) {
            user = store.user(r.f("username"));
            if (user == null || r.f("password") == null || !r.f("password").equals(user.password)) {
                throw new ApiError(401, 3001, "Wrong username or password");
            }
        } else if (kind.equals("facebook")) {
            user = store.userByFacebookToken(r.f("accessToken"));
            if (user == null) {
                throw new ApiError(401, 3004, "No user for this Facebook account");
            }
        } else if (kind.equals("twitter")) {
            user = null;
            synchronized (store) {
                for (Store.User u : store.users.values()) {
                    if (u.twitterToken != null && u.twitterToken.equals(r.f("accessToken"))
                            && u.twitterSecret != null && u.twitterSecret.equals(r.f("accessTokenSecret"))) {
                        user = u;
                    }
                }
            }
            if (user == null) {
                throw new ApiError(401, 3001, "No user for this Twitter account");
            }
        } else if (kind.equals("spid/token")) {
            user = null;
            synchronized (store) {
                for (Store.User u : store.users.values()) {
                    if (u.spidToken != null && u.spidToken.equals(r.f("accessToken"))
                            && u.spidUserId != null && u.spidUserId.equals(r.f("spidUserId"))) {
                        user = u;
                    }
                }
            }
            if (user == null) {
                throw new ApiError(401, 3002, "No user for this SPiD account");
            }
        } else if (kind.equals("token")) {
            user = store.userByLoginToken(r.f("authenticationToken"));
            if (user == null) {
                throw new ApiError(401, 3009, "Invalid authentication token");
            }
        } else {
            throw notFound();
        }
        synchronized (store) {
            if (!user.hasValidSubscription()) {
                throw new ApiError(401, 5002, "No valid subscription");
            }
            Store.Session session = store.login(user, r.f("clientUniqueKey"));
            return map("userId", user.id, "sessionId", session.id, "countryCode", store.countryCode);
        }
    }

    // ---- properties ----------------------------------------------------------------------------

    private Object properties(Req r, String name) {
        if (name.equals("loginurl")) {
            if (!store.webLogin) {
                throw new ApiError(404, 2001, "No login url");
            }
            return map("url", server.url() + "/web/login");
        }
        if (name.equals("signupurl")) {
            return map("url", server.url() + "/web/signup");
        }
        if (name.equals("offeringsurl")) {
            String token = r.q("authenticationToken");
            if (token == null) {
                Store.Session session = session(r);
                token = store.issueLoginToken(session.userId);
            }
            return map("url", server.url() + "/web/offerings?authenticationToken=" + token);
        }
        throw notFound();
    }

    // ---- catalogue -----------------------------------------------------------------------------

    private Object albums(Req r, List<String> p) {
        synchronized (store) {
            if (p.size() == 1) {
                List<Object> result = new ArrayList<Object>();
                String ids = r.q("ids");
                if (ids != null) {
                    for (String id : ids.split(",")) {
                        Store.Album a = id.trim().isEmpty() ? null : store.album(r.intParam(id, 0));
                        if (a != null) {
                            result.add(album(a));
                        }
                    }
                }
                return result;
            }
            Store.Album a = store.album(r.intParam(p.get(1), 0));
            if (a == null) {
                throw notFound();
            }
            if (p.size() == 2) {
                return album(a);
            }
            String what = p.get(2);
            if (p.size() == 3 && what.equals("review")) {
                if (a.reviewText == null) {
                    throw notFound();
                }
                return map("text", a.reviewText, "source", a.reviewSource);
            }
            if (p.size() == 3 && what.equals("tracks")) {
                List<Object> items = new ArrayList<Object>();
                for (int id : a.trackIds) {
                    items.add(track(store.track(id)));
                }
                return page(r, items);
            }
            if (p.size() == 3 && what.equals("similar")) {
                List<Object> items = new ArrayList<Object>();
                Store.Artist artist = store.artist(a.artistId);
                for (Store.Album other : store.albums.values()) {
                    if (other.id != a.id && artist != null && artist.similar.contains(other.artistId)) {
                        items.add(album(other));
                    }
                }
                return page(r, items);
            }
        }
        throw notFound();
    }

    private Object artists(Req r, List<String> p) {
        synchronized (store) {
            Store.Artist a = store.artist(r.intParam(p.get(1), 0));
            if (a == null) {
                throw notFound();
            }
            if (p.size() == 2) {
                return artist(a);
            }
            String what = p.get(2);
            List<Object> items = new ArrayList<Object>();
            if (what.equals("albums")) {
                String filter = r.q("filter") == null ? null : r.q("filter").toUpperCase(Locale.US);
                for (Store.Album album : store.albums.values()) {
                    boolean own = album.artistId == a.id;
                    boolean appearsOn = false;
                    for (int t : album.trackIds) {
                        appearsOn |= store.track(t).artistId == a.id;
                    }
                    if (filter == null ? own || appearsOn
                            : filter.equals("COMPILATIONS") ? appearsOn && album.type.equals("COMPILATIONS")
                            : own && album.type.equals(filter)) {
                        items.add(album(album));
                    }
                }
            } else if (what.equals("bio")) {
                if (a.bioText == null) {
                    throw notFound();
                }
                return map("text", a.bioText, "source", a.bioSource);
            } else if (what.equals("links")) {
                for (String[] link : a.links) {
                    items.add(map("siteName", link[0], "url", link[1]));
                }
            } else if (what.equals("radio")) {
                for (Store.Track t : radio(a.id, 0)) {
                    items.add(track(t));
                }
            } else if (what.equals("similar")) {
                for (int id : a.similar) {
                    if (store.artist(id) != null) {
                        items.add(artist(store.artist(id)));
                    }
                }
            } else if (what.equals("toptracks")) {
                for (Store.Track t : store.tracks.values()) {
                    if (t.artistId == a.id) {
                        items.add(track(t));
                    }
                }
            } else if (what.equals("videos")) {
                for (Store.Video v : store.videos.values()) {
                    if (v.artistId == a.id) {
                        items.add(video(v));
                    }
                }
            } else {
                throw notFound();
            }
            return page(r, items);
        }
    }

    /** The artist's tracks (seed first when given), then the tracks of similar artists. */
    private List<Store.Track> radio(int artistId, int seedTrackId) {
        List<Store.Track> result = new ArrayList<Store.Track>();
        if (store.track(seedTrackId) != null) {
            result.add(store.track(seedTrackId));
        }
        List<Integer> artistIds = new ArrayList<Integer>();
        artistIds.add(artistId);
        if (store.artist(artistId) != null) {
            artistIds.addAll(store.artist(artistId).similar);
        }
        for (int id : artistIds) {
            for (Store.Track t : store.tracks.values()) {
                if (t.artistId == id && t.id != seedTrackId && album(t).streamReady) {
                    result.add(t);
                }
            }
        }
        return result;
    }

    private Object tracks(Req r, List<String> p) {
        Store.Track t;
        synchronized (store) {
            t = store.track(r.intParam(p.get(1), 0));
            if (t == null) {
                throw notFound();
            }
            if (p.size() == 2) {
                return track(t);
            }
        }
        String what = p.get(2);
        if (p.size() == 3 && what.equals("contributors")) {
            List<Object> items = new ArrayList<Object>();
            for (String[] c : t.contributors) {
                items.add(map("name", c[0], "role", c[1]));
            }
            return page(r, items);
        }
        if (p.size() == 3 && what.equals("radio")) {
            List<Object> items = new ArrayList<Object>();
            synchronized (store) {
                for (Store.Track x : radio(t.artistId, t.id)) {
                    items.add(track(x));
                }
            }
            return page(r, items);
        }
        if (p.size() == 3 && (what.equals("streamUrl") || what.equals("offlineUrl"))) {
            return streamUrl(r, t, what.equals("offlineUrl"));
        }
        throw notFound();
    }

    private Object streamUrl(Req r, Store.Track t, boolean offline) {
        Store.Session session = session(r);
        synchronized (store) {
            Store.User user = store.user(session.userId);
            String quality = r.q("soundQuality");
            int index = Store.qualityIndex(quality);
            if (index < 0) {
                throw new ApiError(400, 1002, "Unknown sound quality: " + quality);
            }
            if (!user.hasValidSubscription()) {
                throw new ApiError(403, 5002, "No valid subscription");
            }
            if (offline && user.isBasic()) {
                throw new ApiError(403, 5001, "The subscription does not allow offline");
            }
            if (index > Store.qualityIndex(user.highestSoundQuality)) {
                throw new ApiError(403, 5003, "The subscription does not allow " + quality);
            }
            Store.Client client = user.client(session.clientId);
            if (offline && (client == null || !client.authorizedForOffline)) {
                throw new ApiError(403, 4006, "This device is not authorised for offline");
            }
            Store.Album album = store.album(t.albumId);
            if (!album.streamReady) {
                if (album.allowStreaming) {
                    throw new ApiError(403, 4005, "Track not ready");
                }
                throw new ApiError(403, 6002, "Track not available");
            }
            if (!offline) {
                // The user's stream plays on one session at a time: a session that streamed before
                // another session of the user took the stream over is told so (4006).
                for (Store.Session other : store.sessions()) {
                    if (other.userId == session.userId && session.streamedAt > 0 && other.streamedAt > session.streamedAt) {
                        throw new ApiError(403, 4006, "The stream is in use elsewhere");
                    }
                }
                session.streamedAt = System.nanoTime();
            }
            String key = store.randomKey();
            store.streamKeys.put(key, new int[]{t.id, index});
            return map("url", server.url() + "/audio/" + key + ".wav", "trackId", t.id, "soundQuality", quality,
                    "playTimeLeftInMinutes", -1);
        }
    }

    private Object videos(Req r, List<String> p) {
        synchronized (store) {
            Store.Video v = store.videos.get(r.intParam(p.get(1), 0));
            if (v == null) {
                throw notFound();
            }
            if (p.size() == 2) {
                return video(v);
            }
            if (p.size() == 3 && p.get(2).equals("streamurl")) {
                session(r);
                String key = store.randomKey();
                // The video stand-in is a tone too: the key marks it with a negative id.
                store.streamKeys.put(key, new int[]{-v.id, 1});
                return map("url", server.url() + "/audio/" + key + ".wav");
            }
        }
        throw notFound();
    }

    private Object editorial(Req r, List<String> p) {
        synchronized (store) {
            String type = p.get(0);
            if (p.size() == 1) {
                List<Object> result = new ArrayList<Object>();
                for (Store.Category c : store.categories) {
                    if (c.type.equals(type)) {
                        result.add(map("name", c.name, "path", c.path, "image", c.image,
                                "hasAlbums", !c.albums.isEmpty(), "hasPlaylists", !c.playlists.isEmpty(),
                                "hasTracks", !c.tracks.isEmpty(), "hasVideos", !c.videos.isEmpty(),
                                "hasArtists", !c.artists.isEmpty()));
                    }
                }
                return result;
            }
            Store.Category c = store.category(type, p.get(1));
            if (c == null || p.size() != 3) {
                throw notFound();
            }
            List<Object> items = new ArrayList<Object>();
            String what = p.get(2);
            if (what.equals("albums")) {
                for (int id : c.albums) items.add(album(store.album(id)));
            } else if (what.equals("playlists")) {
                for (String uuid : c.playlists) items.add(playlist(store.playlist(uuid)));
            } else if (what.equals("tracks")) {
                for (int id : c.tracks) items.add(track(store.track(id)));
            } else if (what.equals("videos")) {
                for (int id : c.videos) items.add(video(store.videos.get(id)));
            } else if (what.equals("artists")) {
                for (int id : c.artists) items.add(artist(store.artist(id)));
            } else {
                throw notFound();
            }
            return page(r, items);
        }
    }

    private Object search(Req r, String what) {
        synchronized (store) {
            if (what.equals("track")) {
                return findTrack(r);
            }
            String query = r.q("query") == null ? "" : r.q("query").toLowerCase(Locale.ROOT).trim();
            List<Object> items = new ArrayList<Object>();
            // Autocomplete lists the best matches first: items whose own name starts with the query.
            List<Object> best = new ArrayList<Object>();
            boolean all = what.equals("autocomplete");
            if (what.equals("artists") || all) {
                for (Store.Artist a : store.artists.values()) {
                    if (has(a.name, query)) {
                        (all && starts(a.name, query) ? best : items).add(all ? map("type", "ARTIST", "item", map("id", String.valueOf(a.id), "name", a.name)) : artist(a));
                    }
                }
            }
            if (what.equals("albums") || all) {
                for (Store.Album a : store.albums.values()) {
                    if (has(a.title, query) || has(artistName(a.artistId), query)) {
                        (all && starts(a.title, query) ? best : items).add(all ? map("type", "ALBUM", "item", map("id", String.valueOf(a.id), "title", a.title,
                                "artist", map("id", a.artistId, "name", artistName(a.artistId)))) : album(a));
                    }
                }
            }
            if (what.equals("playlists") || all) {
                for (Store.Playlist pl : store.playlists.values()) {
                    if (!"PRIVATE".equals(pl.type) && has(pl.title, query)) {
                        (all && starts(pl.title, query) ? best : items).add(all ? map("type", "PLAYLIST", "item", map("uuid", pl.uuid, "title", pl.title)) : playlist(pl));
                    }
                }
            }
            if (what.equals("tracks") || all) {
                for (Store.Track t : store.tracks.values()) {
                    if (has(t.title, query) || has(artistName(t.artistId), query)) {
                        (all && starts(t.title, query) ? best : items).add(all ? map("type", "TRACK", "item", map("id", String.valueOf(t.id), "title", t.title,
                                "album", map("id", t.albumId), "artist", map("id", t.artistId, "name", artistName(t.artistId))))
                                : track(t));
                    }
                }
            }
            if (!all && !what.equals("artists") && !what.equals("albums") && !what.equals("playlists") && !what.equals("tracks")) {
                throw notFound();
            }
            best.addAll(items);
            return page(r, best);
        }
    }

    /** The recognised song: title and artist must match (case-insensitive); the album title helps. */
    private Object findTrack(Req r) {
        Store.Track best = null;
        for (Store.Track t : store.tracks.values()) {
            boolean title = t.title.equalsIgnoreCase(nz(r.q("trackTitle")));
            boolean artist = artistName(t.artistId).equalsIgnoreCase(nz(r.q("artist")))
                    || artistName(t.artistId).equalsIgnoreCase(nz(r.q("albumArtist")));
            if (title && artist && (best == null || store.album(t.albumId).title.equalsIgnoreCase(nz(r.q("albumTitle"))))) {
                best = t;
            }
        }
        if (best == null) {
            throw notFound();
        }
        return track(best);
    }

    // ---- playlists -----------------------------------------------------------------------------

    private Object playlists(Req r, List<String> p) {
        Store.Session session = session(r);
        synchronized (store) {
            Store.Playlist pl = store.playlist(p.get(1));
            if (pl == null || ("PRIVATE".equals(pl.type) && pl.creatorId != session.userId)) {
                throw notFound();
            }
            String m = r.method;
            if (p.size() == 2 && m.equals("GET")) {
                r.ex.getResponseHeaders().set("ETag", pl.etag);
                return playlist(pl);
            }
            if (p.size() == 3 && p.get(2).equals("tracks") && m.equals("GET")) {
                List<Object> items = new ArrayList<Object>();
                for (int id : pl.trackIds) {
                    items.add(track(store.track(id)));
                }
                return page(r, items);
            }
            // Writes: the owner only, and the ETag sent in If-None-Match must be the current one.
            if (pl.creatorId != session.userId || !Store.isUserPlaylist(pl)) {
                throw new ApiError(403, 7001, "Not the owner of the playlist");
            }
            String sent = r.header("If-None-Match");
            if (sent != null && !sent.equals(pl.etag)) {
                throw new ApiError(412, 412, "The playlist has changed");
            }
            if (p.size() == 2 && m.equals("POST")) {
                if (r.f("title") == null || r.f("title").trim().isEmpty()) {
                    throw new ApiError(400, 1002, "A title is needed");
                }
                pl.title = r.f("title");
            } else if (p.size() == 2 && m.equals("DELETE")) {
                store.playlists.remove(pl.uuid);
                for (Store.User u : store.users.values()) {
                    u.favoritePlaylists.remove(pl.uuid);
                }
                store.touch(pl);
                r.ex.getResponseHeaders().set("ETag", pl.etag);
                return empty(r);
            } else if (p.size() == 3 && p.get(2).equals("tracks") && m.equals("POST")) {
                List<Integer> add = new ArrayList<Integer>();
                for (String id : nz(r.f("trackIds")).split(",")) {
                    if (!id.trim().isEmpty()) {
                        int trackId = r.intParam(id, 0);
                        if (store.track(trackId) == null) {
                            throw notFound();
                        }
                        add.add(trackId);
                    }
                }
                int to = Math.max(0, Math.min(r.intParam(r.f("toIndex"), pl.trackIds.size()), pl.trackIds.size()));
                pl.trackIds.addAll(to, add);
            } else if (p.size() == 4 && p.get(2).equals("tracks") && m.equals("DELETE")) {
                List<Integer> indices = indices(r, p.get(3), pl);
                Collections.sort(indices, Collections.reverseOrder());
                for (int i : indices) {
                    pl.trackIds.remove(i);
                }
            } else if (p.size() == 4 && p.get(2).equals("tracks") && m.equals("POST")) {
                List<Integer> indices = indices(r, p.get(3), pl);
                Collections.sort(indices, Collections.reverseOrder());
                List<Integer> moved = new ArrayList<Integer>();
                for (int i : indices) {
                    moved.add(0, pl.trackIds.remove(i));
                }
                int to = r.intParam(r.f("toIndex"), -1);
                if (to < 0 || to > pl.trackIds.size()) {
                    throw new ApiError(400, 1002, "Bad toIndex");
                }
                pl.trackIds.addAll(to, moved);
            } else {
                throw notFound();
            }
            store.touch(pl);
            r.ex.getResponseHeaders().set("ETag", pl.etag);
            return playlist(pl);
        }
    }

    private List<Integer> indices(Req r, String value, Store.Playlist pl) {
        List<Integer> result = new ArrayList<Integer>();
        for (String s : value.split(",")) {
            int i = r.intParam(s, -1);
            if (i < 0 || i >= pl.trackIds.size()) {
                throw new ApiError(400, 1002, "No track at index " + s);
            }
            result.add(i);
        }
        return result;
    }

    // ---- users ---------------------------------------------------------------------------------

    private Object users(Req r, List<String> p) throws IOException {
        String m = r.method;
        int n = p.size();
        if (n == 3 && p.get(2).equals("recoverpassword") && m.equals("GET")) {
            Store.User u = store.user(p.get(1));
            if (u == null) {
                throw notFound();
            }
            return map("statusMessage", "OK", "communicationChannel", u.email);
        }
        Store.Session session = session(r);
        synchronized (store) {
            Store.User u = store.user(r.intParam(p.get(1), 0));
            if (u == null) {
                throw notFound();
            }
            boolean self = u.id == session.userId;
            if (n == 2 && m.equals("GET")) {
                return user(u);
            }
            String what = n > 2 ? p.get(2) : "";
            if (what.equals("favorites") && n == 4 && m.equals("GET")) {
                return favorites(r, u, self, p.get(3));
            }
            if (!self) {
                throw new ApiError(403, 6002, "Not permitted");
            }
            if (n == 2 && m.equals("POST")) {
                String email = r.f("email");
                if (email != null && !email.contains("@")) {
                    throw new ApiError(400, 9002, "Invalid e-mail address");
                }
                if (r.f("firstName") != null) u.firstName = r.f("firstName");
                if (r.f("lastName") != null) u.lastName = r.f("lastName");
                if (email != null) u.email = email;
                if (r.f("newsletter") != null) u.newsletter = Boolean.parseBoolean(r.f("newsletter"));
                if (r.f("gender") != null) u.gender = r.f("gender");
                if (r.f("dateOfBirth") != null) u.dateOfBirth = r.f("dateOfBirth");
                return empty(r);
            }
            if (n == 3 && what.equals("password") && m.equals("POST")) {
                if (!u.password.equals(r.f("oldPassword"))) {
                    throw new ApiError(400, 9003, "The old password is wrong");
                }
                if (r.f("newPassword") == null || r.f("newPassword").isEmpty()) {
                    throw new ApiError(400, 9004, "The new password is not valid");
                }
                u.password = r.f("newPassword");
                return empty(r);
            }
            if (n == 3 && what.equals("subscription") && m.equals("GET")) {
                return map("validUntil", Store.iso(u.validUntil), "status", u.subscriptionStatus,
                        "highestSoundQuality", u.highestSoundQuality,
                        "subscription", map("id", u.subscriptionId, "name", u.subscriptionName, "type", u.subscriptionType,
                                "daysInPeriod", u.daysInPeriod, "price", u.price));
            }
            if (n == 3 && what.equals("loginToken") && m.equals("GET")) {
                return map("authenticationToken", store.issueLoginToken(u.id));
            }
            if (n == 3 && what.equals("image") && m.equals("POST")) {
                Store.Upload upload = picture(r);
                String id = "up" + store.nextId() + "-" + store.randomKey().substring(0, 12);
                store.uploads.put(id, upload);
                u.picture = id;
                return map("picture", id);
            }
            if (n == 3 && what.equals("sharing")) {
                if (m.equals("POST")) {
                    u.shareAlbums = Boolean.parseBoolean(r.f("favoriteAlbums"));
                    u.shareArtists = Boolean.parseBoolean(r.f("favoriteArtists"));
                    u.sharePlaylists = Boolean.parseBoolean(r.f("favoritePlaylists"));
                    u.shareTracks = Boolean.parseBoolean(r.f("favoriteTracks"));
                    return empty(r);
                }
                return map("favoriteAlbums", u.shareAlbums, "favoriteArtists", u.shareArtists,
                        "favoritePlaylists", u.sharePlaylists, "favoriteTracks", u.shareTracks);
            }
            if (n == 3 && what.equals("friends") && m.equals("GET")) {
                List<Object> items = new ArrayList<Object>();
                for (Store.Friend f : u.friends) {
                    if (store.user(f.userId) != null) {
                        items.add(map("user", user(store.user(f.userId)), "madeFriendDate", Store.iso(f.since), "type", f.type));
                    }
                }
                return page(r, items);
            }
            if (n == 3 && what.equals("facebook")) {
                if (m.equals("POST")) {
                    Long uid = r.f("accessToken") == null ? null : store.facebookTokens.get(r.f("accessToken"));
                    if (uid == null) {
                        throw new ApiError(401, 3004, "Unknown Facebook account");
                    }
                    u.facebookUid = uid;
                    return empty(r);
                }
                if (m.equals("DELETE")) {
                    if (u.facebookUid == 0) {
                        throw new ApiError(400, 9005, "Not connected to Facebook");
                    }
                    u.facebookUid = 0;
                    return empty(r);
                }
            }
            if (n == 3 && what.equals("playlists")) {
                if (m.equals("POST")) {
                    if (r.f("title") == null || r.f("title").trim().isEmpty()) {
                        throw new ApiError(400, 1002, "A title is needed");
                    }
                    Store.Playlist pl = store.createPlaylist(u, r.f("title"));
                    r.ex.getResponseHeaders().set("ETag", pl.etag);
                    return playlist(pl);
                }
                List<Object> items = new ArrayList<Object>();
                for (Store.Playlist pl : store.playlistsOf(u.id)) {
                    items.add(playlist(pl));
                }
                return page(r, items);
            }
            if (what.equals("favorites") && n >= 4) {
                return changeFavorite(r, u, p.get(3), n == 5 ? p.get(4) : null);
            }
            if (what.equals("clients")) {
                return clients(r, u, p.subList(3, n));
            }
        }
        throw notFound();
    }

    private Object favorites(Req r, Store.User u, boolean self, String kind) {
        List<Object> items = new ArrayList<Object>();
        if (kind.equals("tracks")) {
            if (!self && !u.shareTracks) throw notShared();
            for (Map.Entry<Integer, Long> e : u.favoriteTracks.entrySet()) {
                items.add(map("created", Store.iso(e.getValue()), "item", track(store.track(e.getKey()))));
            }
        } else if (kind.equals("albums")) {
            if (!self && !u.shareAlbums) throw notShared();
            for (Map.Entry<Integer, Long> e : u.favoriteAlbums.entrySet()) {
                items.add(map("created", Store.iso(e.getValue()), "item", album(store.album(e.getKey()))));
            }
        } else if (kind.equals("artists")) {
            if (!self && !u.shareArtists) throw notShared();
            for (Map.Entry<Integer, Long> e : u.favoriteArtists.entrySet()) {
                items.add(map("created", Store.iso(e.getValue()), "item", artist(store.artist(e.getKey()))));
            }
        } else if (kind.equals("playlists")) {
            if (!self && !u.sharePlaylists) throw notShared();
            for (Map.Entry<String, Long> e : u.favoritePlaylists.entrySet()) {
                if (store.playlist(e.getKey()) != null) {
                    items.add(map("created", Store.iso(e.getValue()), "item", playlist(store.playlist(e.getKey()))));
                }
            }
        } else {
            throw notFound();
        }
        return page(r, items);
    }

    private Object changeFavorite(Req r, Store.User u, String kind, String id) {
        long now = System.currentTimeMillis();
        boolean add = r.method.equals("POST") && id == null;
        if (!add && !(r.method.equals("DELETE") && id != null)) {
            throw notFound();
        }
        if (kind.equals("tracks")) {
            int trackId = r.intParam(add ? r.f("trackId") : id, 0);
            if (add && store.track(trackId) == null) throw notFound();
            if (add && !u.favoriteTracks.containsKey(trackId)) u.favoriteTracks.put(trackId, now);
            if (!add) u.favoriteTracks.remove(trackId);
        } else if (kind.equals("albums")) {
            int albumId = r.intParam(add ? r.f("albumId") : id, 0);
            if (add && store.album(albumId) == null) throw notFound();
            if (add && !u.favoriteAlbums.containsKey(albumId)) u.favoriteAlbums.put(albumId, now);
            if (!add) u.favoriteAlbums.remove(albumId);
        } else if (kind.equals("artists")) {
            int artistId = r.intParam(add ? r.f("artistId") : id, 0);
            if (add && store.artist(artistId) == null) throw notFound();
            if (add && !u.favoriteArtists.containsKey(artistId)) u.favoriteArtists.put(artistId, now);
            if (!add) u.favoriteArtists.remove(artistId);
        } else if (kind.equals("playlists")) {
            String uuid = add ? r.f("uuid") : id;
            if (add && store.playlist(uuid) == null) throw notFound();
            if (add && !u.favoritePlaylists.containsKey(uuid)) u.favoritePlaylists.put(uuid, now);
            if (!add) u.favoritePlaylists.remove(uuid);
        } else {
            throw notFound();
        }
        return empty(r);
    }

    /** /users/{id}/clients/... with p = the segments after "clients". */
    private Object clients(Req r, Store.User u, List<String> p) throws IOException {
        String m = r.method;
        long now = System.currentTimeMillis();
        if (p.isEmpty() && m.equals("GET")) {
            String filter = r.q("filter") == null ? "ALL" : r.q("filter");
            List<Object> items = new ArrayList<Object>();
            for (Store.Client c : u.clients) {
                boolean offlineContent = !c.offlineAlbums.isEmpty() || !c.offlinePlaylists.isEmpty();
                if (filter.equals("ALL") || (filter.equals("AUTHORIZED") && c.authorizedForOffline)
                        || (filter.equals("HAS_OFFLINE_CONTENT") && offlineContent)) {
                    items.add(client(c));
                }
            }
            return page(r, items);
        }
        if (p.size() >= 1 && p.get(0).equals("offline")) {
            if (p.size() == 1 && m.equals("POST")) {
                Store.Client c = ownClient(u, r.intParam(r.f("clientId"), 0));
                if (!c.authorizedForOffline) {
                    int authorized = 0;
                    for (Store.Client x : u.clients) {
                        authorized += x.authorizedForOffline ? 1 : 0;
                    }
                    if (authorized >= MAX_AUTHORIZED_CLIENTS) {
                        throw new ApiError(403, 8001, "Too many authorised devices");
                    }
                    c.authorizedForOffline = true;
                    c.authorizedForOfflineDate = now;
                }
                if (r.f("name") != null && !r.f("name").isEmpty()) {
                    c.name = r.f("name");
                }
                return empty(r);
            }
            if (p.size() == 2 && m.equals("DELETE")) {
                Store.Client c = ownClient(u, r.intParam(p.get(1), 0));
                c.authorizedForOffline = false;
                c.authorizedForOfflineDate = null;
                c.offlineAlbums.clear();
                c.offlinePlaylists.clear();
                return empty(r);
            }
            throw notFound();
        }
        Store.Client c = ownClient(u, r.intParam(p.get(0), 0));
        if (p.size() == 2 && p.get(1).equals("pushToken") && m.equals("POST")) {
            c.pushToken = r.f("pushToken");
            return empty(r);
        }
        if (p.size() < 3 || !p.get(1).equals("offline")) {
            throw notFound();
        }
        String kind = p.get(2);
        if (p.size() == 3 && m.equals("GET")) {
            List<Object> items = new ArrayList<Object>();
            if (kind.equals("albums")) {
                for (Map.Entry<Integer, Long> e : c.offlineAlbums.entrySet()) {
                    items.add(map("created", Store.iso(e.getValue()), "item", album(store.album(e.getKey()))));
                }
            } else if (kind.equals("playlists")) {
                for (Map.Entry<String, Long> e : c.offlinePlaylists.entrySet()) {
                    if (store.playlist(e.getKey()) != null) {
                        items.add(map("created", Store.iso(e.getValue()), "item", playlist(store.playlist(e.getKey()))));
                    }
                }
            } else {
                throw notFound();
            }
            return page(r, items);
        }
        if (kind.equals("all") && p.size() == 3 && m.equals("DELETE")) {
            c.offlineAlbums.clear();
            c.offlinePlaylists.clear();
            return empty(r);
        }
        // Adding offline content needs a device authorised for offline and a non-basic subscription.
        if (m.equals("POST") && (!c.authorizedForOffline || u.isBasic())) {
            throw new ApiError(403, c.authorizedForOffline ? 5001 : 4006, "Offline is not allowed on this device");
        }
        if (kind.equals("all") && p.size() == 3 && m.equals("POST")) {
            JsonNode body = JSON.readTree(r.body.length == 0 ? "{}".getBytes(StandardCharsets.UTF_8) : r.body);
            Map<Integer, Long> albums = new LinkedHashMap<Integer, Long>();
            for (JsonNode x : body.path("albumIds")) {
                if (store.album(x.asInt()) != null) {
                    albums.put(x.asInt(), c.offlineAlbums.containsKey(x.asInt()) ? c.offlineAlbums.get(x.asInt()) : now);
                }
            }
            Map<String, Long> playlists = new LinkedHashMap<String, Long>();
            for (JsonNode x : body.path("playlistUuids")) {
                if (store.playlist(x.asText()) != null) {
                    playlists.put(x.asText(), c.offlinePlaylists.containsKey(x.asText()) ? c.offlinePlaylists.get(x.asText()) : now);
                }
            }
            c.offlineAlbums.clear();
            c.offlineAlbums.putAll(albums);
            c.offlinePlaylists.clear();
            c.offlinePlaylists.putAll(playlists);
            return empty(r);
        }
        if (kind.equals("albums")) {
            if (p.size() == 3 && m.equals("POST")) {
                int albumId = r.intParam(r.f("albumId"), 0);
                if (store.album(albumId) == null) throw notFound();
                if (!c.offlineAlbums.containsKey(albumId)) c.offlineAlbums.put(albumId, now);
                return empty(r);
            }
            if (p.size() == 4 && m.equals("DELETE")) {
                c.offlineAlbums.remove(r.intParam(p.get(3), 0));
                return empty(r);
            }
        }
        if (kind.equals("playlists")) {
            if (p.size() == 3 && m.equals("POST")) {
                String uuid = r.f("playlistUuid");
                if (store.playlist(uuid) == null) throw notFound();
                if (!c.offlinePlaylists.containsKey(uuid)) c.offlinePlaylists.put(uuid, now);
                return empty(r);
            }
            if (p.size() == 4 && m.equals("DELETE")) {
                c.offlinePlaylists.remove(p.get(3));
                return empty(r);
            }
        }
        throw notFound();
    }

    private Store.Client ownClient(Store.User u, int clientId) {
        Store.Client c = u.client(clientId);
        if (c == null) {
            throw notFound();
        }
        return c;
    }

    /** The "picture" part of a multipart/form-data body. */
    private Store.Upload picture(Req r) {
        String type = nz(r.header("Content-Type"));
        int b = type.indexOf("boundary=");
        if (b < 0) {
            throw new ApiError(400, 1002, "A multipart body is needed");
        }
        String boundary = type.substring(b + 9).replace("\"", "").split(";")[0].trim();
        String body = new String(r.body, StandardCharsets.ISO_8859_1);
        for (String part : body.split("--" + java.util.regex.Pattern.quote(boundary))) {
            int end = part.indexOf("\r\n\r\n");
            if (end < 0) {
                continue;
            }
            String headers = part.substring(0, end);
            if (!headers.contains("name=\"picture\"")) {
                continue;
            }
            String partType = "image/jpeg";
            for (String line : headers.split("\r\n")) {
                if (line.toLowerCase(Locale.US).startsWith("content-type:")) {
                    partType = line.substring(13).trim();
                }
            }
            String content = part.substring(end + 4);
            if (content.endsWith("\r\n")) {
                content = content.substring(0, content.length() - 2);
            }
            return new Store.Upload(partType, content.getBytes(StandardCharsets.ISO_8859_1));
        }
        throw new ApiError(400, 1002, "No picture part");
    }

    // ==== web pages =============================================================================

    private void web(Req r, String name) throws IOException {
        boolean post = r.method.equals("POST");
        String message = "";
        if (name.equals("login")) {
            if (post) {
                Store.User u = store.user(r.f("username"));
                if (u != null && u.password.equals(r.f("password"))) {
                    activate(r, store.issueLoginToken(u.id));
                    return;
                }
                message = "<p class=\"error\">Wrong user name or password.</p>";
            }
            html(r.ex, 200, page("Log in", message
                    + "<form method=\"post\" action=\"/web/login\">"
                    + "<label>User name <input name=\"username\" id=\"username\"></label><br>"
                    + "<label>Password <input type=\"password\" name=\"password\" id=\"password\"></label><br>"
                    + "<button type=\"submit\" id=\"login\">Log in</button></form>"));
            return;
        }
        if (name.equals("signup")) {
            if (post) {
                String username = nz(r.f("username")).trim();
                Store.Offering offering = store.offering(r.intParam(r.f("offering"), 0));
                if (username.isEmpty() || nz(r.f("password")).isEmpty() || !nz(r.f("email")).contains("@")) {
                    message = "<p class=\"error\">User name, password and e-mail address are needed.</p>";
                } else if (store.user(username) != null || store.user(r.f("email")) != null) {
                    message = "<p class=\"error\">That user name or e-mail address is taken.</p>";
                } else if (offering == null) {
                    message = "<p class=\"error\">Choose a subscription.</p>";
                } else {
                    Store.User u = store.addUser(username, r.f("password"), r.f("email"),
                            nz(r.f("firstName")), nz(r.f("lastName")), offering);
                    activate(r, store.issueLoginToken(u.id));
                    return;
                }
            }
            html(r.ex, 200, page("Sign up", message
                    + "<form method=\"post\" action=\"/web/signup\">"
                    + "<label>User name <input name=\"username\" id=\"username\"></label><br>"
                    + "<label>Password <input type=\"password\" name=\"password\" id=\"password\"></label><br>"
                    + "<label>E-mail <input name=\"email\" id=\"email\"></label><br>"
                    + "<label>First name <input name=\"firstName\" id=\"firstName\"></label><br>"
                    + "<label>Last name <input name=\"lastName\" id=\"lastName\"></label><br>"
                    + offeringChoice() + "<button type=\"submit\" id=\"signup\">Sign up</button></form>"));
            return;
        }
        if (name.equals("offerings")) {
            String token = post ? r.f("authenticationToken") : r.q("authenticationToken");
            Store.User u = store.userByLoginToken(token);
            if (post) {
                if (u == null) {
                    u = store.user(r.f("username"));
                    if (u != null && !u.password.equals(r.f("password"))) {
                        u = null;
                    }
                }
                Store.Offering offering = store.offering(r.intParam(r.f("offering"), 0));
                if (u != null && offering != null) {
                    store.subscribe(u, offering);
                    activate(r, store.issueLoginToken(u.id));
                    return;
                }
                message = "<p class=\"error\">" + (u == null ? "Log in first." : "Choose a subscription.") + "</p>";
            }
            String who = u == null
                    ? "<label>User name <input name=\"username\" id=\"username\"></label><br>"
                    + "<label>Password <input type=\"password\" name=\"password\" id=\"password\"></label><br>"
                    : "<p>For " + esc(u.username) + "</p><input type=\"hidden\" name=\"authenticationToken\" value=\"" + esc(token) + "\">";
            html(r.ex, 200, page("Subscriptions", message + "<form method=\"post\" action=\"/web/offerings\">" + who
                    + offeringChoice() + "<button type=\"submit\" id=\"buy\">Buy</button></form>"));
            return;
        }
        throw notFound();
    }

    private String offeringChoice() {
        StringBuilder sb = new StringBuilder();
        synchronized (store) {
            for (Store.Offering o : store.offerings) {
                sb.append("<label><input type=\"radio\" name=\"offering\" value=\"").append(o.id).append("\"")
                        .append(o.id == store.offerings.get(0).id ? " checked" : "").append("> ")
                        .append(esc(o.name)).append(" (").append(o.price).append(" per ").append(o.daysInPeriod)
                        .append(" days, up to ").append(o.highestSoundQuality).append(")</label><br>");
            }
        }
        return sb.toString();
    }

    /** Ends a web flow: a redirect to the app's activation link carrying the login token. */
    private void activate(Req r, String token) throws IOException {
        String link = store.appScheme + "://activate/" + token;
        r.ex.getResponseHeaders().set("Location", link);
        html(r.ex, 302, page("Done", "<p><a id=\"activate\" href=\"" + esc(link) + "\">Continue in the app</a></p>"
                + "<script>window.location.href='" + link + "';</script>"));
    }

    private static String page(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\">"
                + "<title>" + esc(title) + "</title></head><body><h1>" + esc(title) + "</h1>" + body + "</body></html>";
    }

    // ==== audio and images ======================================================================

    private void audio(Req r, String file) throws IOException {
        String key = file.endsWith(".wav") ? file.substring(0, file.length() - 4) : file;
        int[] stream = store.streamKeys.get(key);
        if (stream == null) {
            throw notFound();
        }
        byte[] wav = tone(stream[0], stream[1]);
        HttpExchange ex = r.ex;
        ex.getResponseHeaders().set("Content-Type", "audio/wav");
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        int start = 0;
        int end = wav.length - 1;
        int status = 200;
        String range = r.header("Range");
        if (range != null && range.startsWith("bytes=")) {
            String[] parts = range.substring(6).split(",")[0].split("-", -1);
            try {
                if (parts[0].isEmpty()) {
                    start = Math.max(0, wav.length - Integer.parseInt(parts[1].trim()));
                } else {
                    start = Integer.parseInt(parts[0].trim());
                    if (parts.length > 1 && !parts[1].trim().isEmpty()) {
                        end = Math.min(end, Integer.parseInt(parts[1].trim()));
                    }
                }
            } catch (NumberFormatException e) {
                start = 0;
            }
            if (start >= wav.length || start > end) {
                // A range past the end is ignored (RFC 7233 allows it): the whole file with its
                // full Content-Length, which the app's downloader reads as "already complete".
                start = 0;
                end = wav.length - 1;
            } else {
                status = 206;
                ex.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + wav.length);
            }
        }
        int length = end - start + 1;
        if (r.method.equals("HEAD")) {
            ex.getResponseHeaders().set("Content-Length", String.valueOf(length));
            ex.sendResponseHeaders(status, -1);
            return;
        }
        ex.sendResponseHeaders(status, length);
        OutputStream out = ex.getResponseBody();
        java.util.concurrent.CountDownLatch hold = store.audioHold;
        if (hold != null) {
            out.write(wav, start, length / 2);
            out.flush();
            try {
                hold.await(20, java.util.concurrent.TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            out.write(wav, start + length / 2, length - length / 2);
        } else {
            out.write(wav, start, length);
        }
        out.close();
    }

    /**
     * A mono 8-bit WAV tone as long as the track (a negative id: the video) in the data; the pitch
     * comes from the id, the sample rate (kept low, so that the file stays small) from the quality.
     */
    private byte[] tone(int id, int quality) {
        String cacheKey = id + "/" + quality;
        byte[] cached = audioCache.get(cacheKey);
        if (cached != null) {
            return cached;
        }
        int seconds;
        synchronized (store) {
            seconds = id < 0 ? store.videos.get(-id).duration : store.track(id).duration;
        }
        int rate = new int[]{2000, 4000, 8000, 11025}[Math.max(0, Math.min(3, quality))];
        int samples = rate * seconds;
        double frequency = 220 + Math.abs(id % 24) * 20;
        byte[] wav = new byte[44 + samples];
        java.nio.ByteBuffer b = java.nio.ByteBuffer.wrap(wav).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + samples)
                .put("WAVE".getBytes(StandardCharsets.US_ASCII)).put("fmt ".getBytes(StandardCharsets.US_ASCII))
                .putInt(16).putShort((short) 1).putShort((short) 1).putInt(rate).putInt(rate)
                .putShort((short) 1).putShort((short) 8).put("data".getBytes(StandardCharsets.US_ASCII))
                .putInt(samples);
        for (int i = 0; i < samples; i++) {
            double fade = Math.min(1.0, Math.min(i, samples - i) / (rate * 0.05));
            b.put((byte) (128 + Math.sin(2 * Math.PI * frequency * i / rate) * 60 * fade));
        }
        audioCache.put(cacheKey, wav);
        return wav;
    }

    /** /images/ab/cd/320x320.jpg: the image of id "ab-cd" at 320x320. */
    private void images(Req r) throws IOException {
        List<String> s = r.seg;
        String file = s.get(s.size() - 1);
        String id = join(s.subList(1, s.size() - 1)).replace('/', '-');
        Store.Upload upload = store.uploads.get(id);
        if (upload != null) {
            r.ex.getResponseHeaders().set("Content-Type", upload.contentType);
            send(r.ex, 200, upload.bytes);
            return;
        }
        String size = file.replace(".jpg", "").replace(".png", "");
        String[] wh = size.split("x");
        if (wh.length != 2) {
            throw notFound();
        }
        image(r, id, r.intParam(wh[0], 0), r.intParam(wh[1], 0));
    }

    /** /im/im?w=&h=&img=|uuid=|albumid=|artistid=: a plain image of the asked size. */
    private void scalableImage(Req r) throws IOException {
        String id = r.q("img") != null ? r.q("img") : r.q("uuid") != null ? r.q("uuid")
                : r.q("albumid") != null ? "album" + r.q("albumid") : r.q("artistid") != null ? "artist" + r.q("artistid") : null;
        if (id == null) {
            throw notFound();
        }
        image(r, id, r.intParam(r.q("w"), 0), r.intParam(r.q("h"), 0));
    }

    private void image(Req r, String id, int w, int h) throws IOException {
        store.imagesAsked.add(id);
        if (store.missingImages.contains(id)) {
            throw notFound();
        }
        if (w <= 0 || h <= 0 || w > 4000 || h > 4000) {
            throw new ApiError(400, 1002, "Bad image size");
        }
        int hash = id.hashCode();
        Color color = Color.getHSBColor((hash & 0xffff) / 65536f, 0.45f, 0.75f);
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = image.createGraphics();
        g.setColor(color);
        g.fillRect(0, 0, w, h);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        r.ex.getResponseHeaders().set("Content-Type", "image/jpeg");
        send(r.ex, 200, out.toByteArray());
    }

    // ==== JSON shapes ===========================================================================

    private Map<String, Object> artist(Store.Artist a) {
        return map("id", a.id, "name", a.name, "picture", a.picture);
    }

    private String artistName(int id) {
        Store.Artist a = store.artist(id);
        return a == null ? "" : a.name;
    }

    private Store.Album album(Store.Track t) {
        return store.album(t.albumId);
    }

    private Map<String, Object> album(Store.Album a) {
        int duration = 0;
        for (int id : a.trackIds) {
            duration += store.track(id).duration;
        }
        return map("id", a.id, "title", a.title, "cover", a.cover, "duration", duration,
                "numberOfTracks", a.trackIds.size(), "numberOfVolumes", a.numberOfVolumes,
                "allowStreaming", a.allowStreaming, "streamReady", a.streamReady, "copyright", a.copyright,
                "releaseDate", Store.iso(a.releaseDate), "streamStartDate", Store.iso(a.streamStartDate),
                "artist", map("id", a.artistId, "name", artistName(a.artistId)));
    }

    private Map<String, Object> track(Store.Track t) {
        Store.Album a = store.album(t.albumId);
        return map("id", t.id, "title", t.title, "version", t.version, "duration", t.duration,
                "trackNumber", t.trackNumber, "volumeNumber", t.volumeNumber,
                "allowStreaming", a.allowStreaming, "streamReady", a.streamReady,
                "streamStartDate", Store.iso(a.streamStartDate),
                "artist", map("id", t.artistId, "name", artistName(t.artistId)),
                "album", map("id", a.id, "title", a.title, "cover", a.cover));
    }

    private Map<String, Object> video(Store.Video v) {
        return map("id", v.id, "title", v.title, "duration", v.duration, "imagePath", v.imagePath,
                "quality", v.quality, "releaseDate", Store.iso(v.releaseDate), "streamReady", true,
                "streamStartDate", Store.iso(v.releaseDate), "artist", map("id", v.artistId, "name", artistName(v.artistId)));
    }

    private Map<String, Object> playlist(Store.Playlist p) {
        int duration = 0;
        for (int id : p.trackIds) {
            duration += store.track(id).duration;
        }
        Store.User owner = store.user(p.creatorId);
        return map("uuid", p.uuid, "title", p.title, "description", p.description,
                "numberOfTracks", p.trackIds.size(), "duration", duration, "image", p.image, "type", p.type,
                "creator", map("id", p.creatorId, "name", owner == null ? "Editors" : owner.username),
                "created", Store.iso(p.created), "lastUpdated", Store.iso(p.lastUpdated), "id", p.id);
    }

    private Map<String, Object> user(Store.User u) {
        Long dateOfBirth = u.dateOfBirth == null ? null : Store.date(u.dateOfBirth, 0);
        return map("id", u.id, "username", u.username, "firstName", u.firstName, "lastName", u.lastName,
                "email", u.email, "picture", u.picture, "facebookUid", u.facebookUid, "newsletter", u.newsletter,
                "gender", u.gender, "dateOfBirth", dateOfBirth == null ? null : Store.iso(dateOfBirth));
    }

    private Map<String, Object> client(Store.Client c) {
        return map("id", c.id, "name", c.name, "uniqueKey", c.uniqueKey, "authorizedForOffline", c.authorizedForOffline,
                "authorizedForOfflineDate", c.authorizedForOfflineDate == null ? null : Store.iso(c.authorizedForOfflineDate),
                "lastLogin", Store.iso(c.lastLogin), "created", Store.iso(c.created),
                "numberOfOfflineAlbums", c.offlineAlbums.size(), "numberOfOfflinePlaylists", c.offlinePlaylists.size());
    }

    /** A JsonList page: echoes offset and limit (limit absent = the whole list). */
    private Map<String, Object> page(Req r, List<Object> all) {
        int offset = Math.max(0, r.intParam(r.q("offset"), 0));
        int limit = Math.max(0, r.intParam(r.q("limit"), Math.max(all.size(), 1)));
        int from = Math.min(offset, all.size());
        int to = (int) Math.min((long) from + limit, all.size());
        return map("limit", limit, "offset", offset, "totalNumberOfItems", all.size(),
                "items", new ArrayList<Object>(all.subList(from, to)));
    }

    // ==== helpers ===============================================================================

    private Store.Session session(Req r) {
        Store.Session s = store.activeSession(r.q("sessionId"));
        if (s == null) {
            throw invalidSession();
        }
        return s;
    }

    private static ApiError invalidSession() {
        return new ApiError(401, 6001, "Invalid session");
    }

    private static ApiError notFound() {
        return new ApiError(404, 2001, "Not found");
    }

    private static ApiError notShared() {
        return new ApiError(403, 6002, "Not shared by the user");
    }

    /** Bodiless 200 for the writes that return nothing. */
    private static Object empty(Req r) {
        try {
            r.ex.sendResponseHeaders(200, -1);
        } catch (IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
        return null;
    }

    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    private static void json(HttpExchange ex, int status, Object value) throws IOException {
        ex.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        send(ex, status, JSON.writeValueAsBytes(value));
    }

    private static void error(HttpExchange ex, ApiError e) throws IOException {
        json(ex, e.status, map("status", e.status, "subStatus", e.subStatus, "userMessage", e.getMessage()));
    }

    private static void html(HttpExchange ex, int status, String html) throws IOException {
        ex.getResponseHeaders().set("Content-Type", "text/html;charset=UTF-8");
        send(ex, status, html.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, byte[] body) throws IOException {
        if (ex.getRequestMethod().equalsIgnoreCase("HEAD")) {
            ex.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
            ex.sendResponseHeaders(status, -1);
            return;
        }
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            OutputStream out = ex.getResponseBody();
            out.write(body);
            out.close();
        }
    }

    private static boolean has(String text, String query) {
        return text != null && text.toLowerCase(Locale.ROOT).contains(query);
    }

    private static boolean starts(String text, String query) {
        return text != null && text.toLowerCase(Locale.ROOT).startsWith(query);
    }

    private static String nz(String s) {
        return s == null ? "" : s;
    }

    private static String join(List<String> parts) {
        StringBuilder sb = new StringBuilder();
        for (String part : parts) {
            sb.append(sb.length() == 0 ? "" : "/").append(part);
        }
        return sb.toString();
    }

    private static String esc(String s) {
        return nz(s).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return s;
        }
    }

    static Map<String, String> parse(String raw) {
        Map<String, String> result = new HashMap<String, String>();
        if (raw == null || raw.isEmpty()) {
            return result;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = decode(eq < 0 ? pair : pair.substring(0, eq));
            if (!result.containsKey(key)) {
                result.put(key, eq < 0 ? "" : decode(pair.substring(eq + 1)));
            }
        }
        return result;
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) > 0) {
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }
}
