// Local stand-in for the app's music API backend: the in-memory state of replacement.MusicServer.
package replacement;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Everything the replacement server holds: the catalogue and the users read from music-data.json at
 * each start, and what the app changes while it runs (sessions, clients, favourites, own playlists,
 * tokens, reported plays, uploaded pictures). Every method that reads or writes state is
 * synchronized on the store, so a test may read it while the server answers the app.
 *
 * Lookups for tests: user(name), user(id), session(id), sessions(), playlist(uuid), track(id),
 * album(id), artist(id), issueLoginToken(userId), setWebLogin(bool), and the public fields of the
 * nested classes (User.favoriteTracks, User.clients, Playlist.trackIds, Client.offlineAlbums, ...).
 */
public class Store {

    public static final String[] SOUND_QUALITIES = {"LOW", "HIGH", "LOSSLESS", "LOSSLESS_HD"};

    public static class Artist {
        public int id;
        public String name;
        public String picture;
        public String bioText;
        public String bioSource;
        public final List<String[]> links = new ArrayList<String[]>();
        public final List<Integer> similar = new ArrayList<Integer>();
    }

    public static class Album {
        public int id;
        public String title;
        public String cover;
        public int artistId;
        public String type;
        public long releaseDate;
        public long streamStartDate;
        public String copyright;
        public int numberOfVolumes;
        public boolean allowStreaming;
        public boolean streamReady;
        public String reviewText;
        public String reviewSource;
        public final List<Integer> trackIds = new ArrayList<Integer>();
    }

    public static class Track {
        public int id;
        public String title;
        public String version;
        public int duration;
        public int trackNumber;
        public int volumeNumber;
        public int albumId;
        public int artistId;
        public final List<String[]> contributors = new ArrayList<String[]>();
    }

    public static class Video {
        public int id;
        public String title;
        public int artistId;
        public int duration;
        public String imagePath;
        public String quality;
        public long releaseDate;
    }

    public static class Playlist {
        public int id;
        public String uuid;
        public String title;
        public String description;
        public String type;
        /** Owner's user id; 0 for the editors' playlists. */
        public int creatorId;
        public String image;
        public long created;
        public long lastUpdated;
        public String etag;
        public final List<Integer> trackIds = new ArrayList<Integer>();
    }

    /** A featured category, genre or mood: type is "featured", "genres" or "moods". */
    public static class Category {
        public String type;
        public String name;
        public String path;
        public String image;
        public final List<Integer> albums = new ArrayList<Integer>();
        public final List<String> playlists = new ArrayList<String>();
        public final List<Integer> tracks = new ArrayList<Integer>();
        public final List<Integer> videos = new ArrayList<Integer>();
        public final List<Integer> artists = new ArrayList<Integer>();
    }

    public static class Promotion {
        public String header;
        public String subHeader;
        public String imageId;
        public String type;
        public String artifactId;
        /** Shown only to users of this subscription type (case-insensitive); null = to everyone. */
        public String subscriptionType;
    }

    public static class Offering {
        public int id;
        public String name;
        public String type;
        public int daysInPeriod;
        public int price;
        public String highestSoundQuality;
    }

    public static class Client {
        public int id;
        public String name;
        public String uniqueKey;
        public boolean authorizedForOffline;
        public Long authorizedForOfflineDate;
        public long created;
        public long lastLogin;
        public String pushToken;
        /** Offline album id or playlist uuid -> date added (ms), in the order added. */
        public final Map<Integer, Long> offlineAlbums = new LinkedHashMap<Integer, Long>();
        public final Map<String, Long> offlinePlaylists = new LinkedHashMap<String, Long>();
    }

    public static class Friend {
        public int userId;
        public long since;
        public String type;
    }

    public static class User {
        public int id;
        public String username;
        public String password;
        public String firstName;
        public String lastName;
        public String email;
        public String picture;
        public long facebookUid;
        public boolean newsletter;
        public String gender;
        public String dateOfBirth;
        public String twitterToken;
        public String twitterSecret;
        public String spidToken;
        public String spidUserId;
        public int channelId;
        public int partnerId;
        public int subscriptionId;
        public String subscriptionName;
        public String subscriptionType;
        public int daysInPeriod;
        public int price;
        public String subscriptionStatus;
        public long validUntil;
        public String highestSoundQuality;
        public boolean shareAlbums;
        public boolean shareArtists;
        public boolean sharePlaylists;
        public boolean shareTracks;
        /** Favourite id (playlist: uuid) -> date added (ms), in the order added. */
        public final Map<Integer, Long> favoriteTracks = new LinkedHashMap<Integer, Long>();
        public final Map<Integer, Long> favoriteAlbums = new LinkedHashMap<Integer, Long>();
        public final Map<Integer, Long> favoriteArtists = new LinkedHashMap<Integer, Long>();
        public final Map<String, Long> favoritePlaylists = new LinkedHashMap<String, Long>();
        public final List<Friend> friends = new ArrayList<Friend>();
        public final List<Client> clients = new ArrayList<Client>();

        public boolean hasValidSubscription() {
            return validUntil > System.currentTimeMillis();
        }

        public boolean isBasic() {
            return "basic".equalsIgnoreCase(subscriptionType);
        }

        public Client client(int clientId) {
            for (Client client : clients) {
                if (client.id == clientId) {
                    return client;
                }
            }
            return null;
        }
    }

    public static class Session {
        public String id;
        public int userId;
        public int clientId;
        public boolean active = true;
        public long created;
        /** When the session last got a stream (System.nanoTime), 0 before its first. */
        public long streamedAt;
    }

    /** A reported offline play, as the app sent it, with the user who sent it. */
    public static class Play {
        public int userId;
        public int trackId;
        public String soundQuality;
        public long playDate;
        public double deliveredDuration;
    }

    public static class Upload {
        public final String contentType;
        public final byte[] bytes;

        Upload(String contentType, byte[] bytes) {
            this.contentType = contentType;
            this.bytes = bytes;
        }
    }

    public String countryCode;
    public String appScheme;
    public boolean webLogin;

    public final Map<Integer, Artist> artists = new LinkedHashMap<Integer, Artist>();
    public final Map<Integer, Album> albums = new LinkedHashMap<Integer, Album>();
    public final Map<Integer, Track> tracks = new LinkedHashMap<Integer, Track>();
    public final Map<Integer, Video> videos = new LinkedHashMap<Integer, Video>();
    public final Map<String, Playlist> playlists = new LinkedHashMap<String, Playlist>();
    public final List<Category> categories = new ArrayList<Category>();
    public final List<Promotion> promotions = new ArrayList<Promotion>();
    public final List<Offering> offerings = new ArrayList<Offering>();
    public final Map<Integer, User> users = new LinkedHashMap<Integer, User>();
    /** Facebook access token -> Facebook uid (from the data file, or issued by tests). */
    public final Map<String, Long> facebookTokens = new ConcurrentHashMap<String, Long>();
    /** Facebook uid -> the account's name, and the permissions the account has granted the app. */
    public final Map<Long, String> facebookNames = new ConcurrentHashMap<Long, String>();
    public final Map<Long, List<String>> facebookPermissions = new ConcurrentHashMap<Long, List<String>>();
    public final Map<String, Session> sessions = new LinkedHashMap<String, Session>();
    /** Web/activation login tokens this server issued -> user id. They stay valid for the run. */
    public final Map<String, Integer> loginTokens = new LinkedHashMap<String, Integer>();
    /** Stream keys in audio URLs -> {trackId, quality index}. */
    public final Map<String, int[]> streamKeys = new ConcurrentHashMap<String, int[]>();
    /** When set, audio is sent in two halves with a wait for this latch (at most 20 s) between them: a slow network. */
    public volatile java.util.concurrent.CountDownLatch audioHold;
    public final List<Play> plays = new ArrayList<Play>();
    public final Map<String, Upload> uploads = new ConcurrentHashMap<String, Upload>();
    /** Image ids the server holds no picture for: asking for one answers 404. */
    public final Set<String> missingImages = ConcurrentHashMap.newKeySet();
    /** Image ids asked for, in any size. */
    public final Set<String> imagesAsked = ConcurrentHashMap.newKeySet();

    private final SecureRandom random = new SecureRandom();
    private int nextId = 9000;
    private long etagCounter = 0;

    /** Reads the data file from the class path (a fresh copy of the state each time). */
    public static Store load(String resource) throws IOException {
        InputStream in = Store.class.getClassLoader().getResourceAsStream(resource);
        if (in == null) {
            throw new IOException("data file not on the class path: " + resource);
        }
        try {
            return new Store(new ObjectMapper().readTree(in));
        } finally {
            in.close();
        }
    }

    Store(JsonNode root) {
        countryCode = root.path("countryCode").asText("NO");
        appScheme = root.path("appScheme").asText();
        webLogin = root.path("webLogin").asBoolean(false);

        for (JsonNode n : root.path("offerings")) {
            Offering o = new Offering();
            o.id = n.path("id").asInt();
            o.name = n.path("name").asText();
            o.type = n.path("type").asText();
            o.daysInPeriod = n.path("daysInPeriod").asInt();
            o.price = n.path("price").asInt();
            o.highestSoundQuality = n.path("highestSoundQuality").asText("HIGH");
            offerings.add(o);
        }
        for (JsonNode n : root.path("artists")) {
            Artist a = new Artist();
            a.id = n.path("id").asInt();
            a.name = n.path("name").asText();
            a.picture = n.path("picture").asText("");
            a.bioText = text(n.path("bio"), "text");
            a.bioSource = text(n.path("bio"), "source");
            for (JsonNode l : n.path("links")) {
                a.links.add(new String[]{l.path("siteName").asText(), l.path("url").asText()});
            }
            for (JsonNode s : n.path("similar")) {
                a.similar.add(s.asInt());
            }
            artists.put(a.id, a);
        }
        for (JsonNode n : root.path("albums")) {
            Album a = new Album();
            a.id = n.path("id").asInt();
            a.title = n.path("title").asText();
            a.cover = n.path("cover").asText("");
            a.artistId = n.path("artist").asInt();
            a.type = n.path("type").asText("ALBUMS");
            a.releaseDate = date(n.path("releaseDate").asText(null), 0);
            a.streamStartDate = date(n.path("streamStartDate").asText(null), a.releaseDate);
            a.copyright = n.path("copyright").asText("");
            a.numberOfVolumes = n.path("numberOfVolumes").asInt(1);
            a.allowStreaming = n.path("allowStreaming").asBoolean(true);
            a.streamReady = n.path("streamReady").asBoolean(true);
            a.reviewText = text(n.path("review"), "text");
            a.reviewSource = text(n.path("review"), "source");
            for (JsonNode t : n.path("tracks")) {
                Track track = new Track();
                track.id = t.path("id").asInt();
                track.title = t.path("title").asText();
                track.version = text(t, "version");
                track.duration = t.path("duration").asInt();
                track.trackNumber = t.path("trackNumber").asInt();
                track.volumeNumber = t.path("volumeNumber").asInt(1);
                track.albumId = a.id;
                track.artistId = t.path("artist").asInt(a.artistId);
                for (JsonNode c : t.path("contributors")) {
                    track.contributors.add(new String[]{c.path("name").asText(), c.path("role").asText()});
                }
                tracks.put(track.id, track);
                a.trackIds.add(track.id);
            }
            albums.put(a.id, a);
        }
        for (JsonNode n : root.path("videos")) {
            Video v = new Video();
            v.id = n.path("id").asInt();
            v.title = n.path("title").asText();
            v.artistId = n.path("artist").asInt();
            v.duration = n.path("duration").asInt();
            v.imagePath = n.path("imagePath").asText("");
            v.quality = n.path("quality").asText("MP4_480P");
            v.releaseDate = date(n.path("releaseDate").asText(null), 0);
            videos.put(v.id, v);
        }
        for (JsonNode n : root.path("playlists")) {
            Playlist p = new Playlist();
            p.id = n.path("id").asInt();
            p.uuid = n.path("uuid").asText();
            p.title = n.path("title").asText();
            p.description = n.path("description").asText("");
            p.type = n.path("type").asText("EDITORIAL");
            p.creatorId = n.path("creator").asInt(0);
            p.image = n.path("image").asText("");
            p.created = date(n.path("created").asText(null), 0);
            p.lastUpdated = p.created;
            p.etag = newEtag();
            for (JsonNode t : n.path("tracks")) {
                p.trackIds.add(t.asInt());
            }
            playlists.put(p.uuid, p);
        }
        Iterator<Map.Entry<String, JsonNode>> groups = root.path("editorial").fields();
        while (groups.hasNext()) {
            Map.Entry<String, JsonNode> group = groups.next();
            for (JsonNode n : group.getValue()) {
                Category c = new Category();
                c.type = group.getKey();
                c.name = n.path("name").asText();
                c.path = n.path("path").asText();
                c.image = n.path("image").asText("");
                for (JsonNode x : n.path("albums")) c.albums.add(x.asInt());
                for (JsonNode x : n.path("playlists")) c.playlists.add(x.asText());
                for (JsonNode x : n.path("tracks")) c.tracks.add(x.asInt());
                for (JsonNode x : n.path("videos")) c.videos.add(x.asInt());
                for (JsonNode x : n.path("artists")) c.artists.add(x.asInt());
                categories.add(c);
            }
        }
        for (JsonNode n : root.path("promotions")) {
            Promotion p = new Promotion();
            p.header = n.path("header").asText();
            p.subHeader = n.path("subHeader").asText();
            p.imageId = n.path("imageId").asText();
            p.type = n.path("type").asText();
            p.artifactId = n.path("artifactId").asText();
            p.subscriptionType = text(n, "subscriptionType");
            promotions.add(p);
        }
        for (JsonNode n : root.path("facebookAccounts")) {
            facebookTokens.put(n.path("accessToken").asText(), n.path("uid").asLong());
            facebookNames.put(n.path("uid").asLong(), n.path("name").asText());
            List<String> granted = new ArrayList<String>();
            for (JsonNode x : n.path("permissions")) granted.add(x.asText());
            facebookPermissions.put(n.path("uid").asLong(), granted);
        }
        for (JsonNode n : root.path("users")) {
            User u = new User();
            u.id = n.path("id").asInt();
            u.username = n.path("username").asText();
            u.password = n.path("password").asText();
            u.firstName = n.path("firstName").asText();
            u.lastName = n.path("lastName").asText();
            u.email = n.path("email").asText();
            u.picture = n.path("picture").asText("");
            u.facebookUid = n.path("facebookUid").asLong(0);
            u.newsletter = n.path("newsletter").asBoolean(false);
            u.gender = text(n, "gender");
            u.dateOfBirth = text(n, "dateOfBirth");
            u.twitterToken = text(n.path("twitter"), "token");
            u.twitterSecret = text(n.path("twitter"), "secret");
            u.spidToken = text(n.path("spid"), "accessToken");
            u.spidUserId = text(n.path("spid"), "userId");
            u.channelId = n.path("channelId").asInt(1);
            u.partnerId = n.path("partnerId").asInt(1);
            JsonNode s = n.path("subscription");
            u.subscriptionId = s.path("id").asInt();
            u.subscriptionName = s.path("name").asText();
            u.subscriptionType = s.path("type").asText();
            u.daysInPeriod = s.path("daysInPeriod").asInt();
            u.price = s.path("price").asInt();
            u.subscriptionStatus = s.path("status").asText();
            u.validUntil = date(s.path("validUntil").asText(null), 0);
            u.highestSoundQuality = s.path("highestSoundQuality").asText("HIGH");
            JsonNode sh = n.path("sharing");
            u.shareAlbums = sh.path("favoriteAlbums").asBoolean();
            u.shareArtists = sh.path("favoriteArtists").asBoolean();
            u.sharePlaylists = sh.path("favoritePlaylists").asBoolean();
            u.shareTracks = sh.path("favoriteTracks").asBoolean();
            JsonNode f = n.path("favorites");
            for (JsonNode x : f.path("tracks")) u.favoriteTracks.put(x.path("id").asInt(), date(x.path("created").asText(null), 0));
            for (JsonNode x : f.path("albums")) u.favoriteAlbums.put(x.path("id").asInt(), date(x.path("created").asText(null), 0));
            for (JsonNode x : f.path("artists")) u.favoriteArtists.put(x.path("id").asInt(), date(x.path("created").asText(null), 0));
            for (JsonNode x : f.path("playlists")) u.favoritePlaylists.put(x.path("id").asText(), date(x.path("created").asText(null), 0));
            for (JsonNode x : n.path("friends")) {
                Friend fr = new Friend();
                fr.userId = x.path("userId").asInt();
                fr.since = date(x.path("since").asText(null), 0);
                fr.type = x.path("type").asText("FACEBOOK");
                u.friends.add(fr);
            }
            for (JsonNode x : n.path("clients")) {
                Client c = new Client();
                c.id = x.path("id").asInt();
                c.name = x.path("name").asText();
                c.uniqueKey = x.path("uniqueKey").asText();
                c.authorizedForOffline = x.path("authorizedForOffline").asBoolean();
                String authDate = text(x, "authorizedForOfflineDate");
                c.authorizedForOfflineDate = authDate == null ? null : date(authDate, 0);
                c.created = date(x.path("created").asText(null), 0);
                c.lastLogin = date(x.path("lastLogin").asText(null), c.created);
                for (JsonNode y : x.path("offlineAlbums")) c.offlineAlbums.put(y.path("id").asInt(), date(y.path("created").asText(null), 0));
                for (JsonNode y : x.path("offlinePlaylists")) c.offlinePlaylists.put(y.path("id").asText(), date(y.path("created").asText(null), 0));
                u.clients.add(c);
            }
            users.put(u.id, u);
        }
    }

    // ---- lookups -------------------------------------------------------------------------------

    public synchronized User user(int id) {
        return users.get(id);
    }

    /** By user name or e-mail address, case-insensitive. */
    public synchronized User user(String name) {
        if (name == null) {
            return null;
        }
        for (User u : users.values()) {
            if (u.username.equalsIgnoreCase(name) || (u.email != null && u.email.equalsIgnoreCase(name))) {
                return u;
            }
        }
        return null;
    }

    public synchronized Session session(String id) {
        return id == null ? null : sessions.get(id);
    }

    /** An active session, or null for an unknown or logged-out one. */
    public synchronized Session activeSession(String id) {
        Session s = session(id);
        return s != null && s.active ? s : null;
    }

    public synchronized List<Session> sessions() {
        return new ArrayList<Session>(sessions.values());
    }

    public synchronized Playlist playlist(String uuid) {
        return uuid == null ? null : playlists.get(uuid);
    }

    public synchronized Track track(int id) {
        return tracks.get(id);
    }

    public synchronized Album album(int id) {
        return albums.get(id);
    }

    public synchronized Artist artist(int id) {
        return artists.get(id);
    }

    public synchronized Category category(String type, String path) {
        for (Category c : categories) {
            if (c.type.equals(type) && c.path.equals(path)) {
                return c;
            }
        }
        return null;
    }

    public synchronized User userByFacebookToken(String token) {
        Long uid = token == null ? null : facebookTokens.get(token);
        if (uid == null) {
            return null;
        }
        for (User u : users.values()) {
            if (u.facebookUid == uid) {
                return u;
            }
        }
        return null;
    }

    public synchronized User userByLoginToken(String token) {
        Integer id = token == null ? null : loginTokens.get(token);
        return id == null ? null : users.get(id);
    }

    public synchronized List<Playlist> playlistsOf(int userId) {
        List<Playlist> result = new ArrayList<Playlist>();
        for (Playlist p : playlists.values()) {
            if (p.creatorId == userId && isUserPlaylist(p)) {
                result.add(p);
            }
        }
        return result;
    }

    public static boolean isUserPlaylist(Playlist p) {
        return "USER".equals(p.type) || "PRIVATE".equals(p.type);
    }

    // ---- changes -------------------------------------------------------------------------------

    public synchronized String randomKey() {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    public synchronized int nextId() {
        return ++nextId;
    }

    public synchronized String newEtag() {
        return "\"" + (++etagCounter) + "-" + Long.toHexString(System.nanoTime()) + "\"";
    }

    /** A login token for the web login / activation link; valid for this run. */
    public synchronized String issueLoginToken(int userId) {
        String token = randomKey();
        loginTokens.put(token, userId);
        return token;
    }

    /** Switches /properties/loginurl between the native form (false) and this server's web page. */
    public synchronized void setWebLogin(boolean on) {
        webLogin = on;
    }

    /**
     * A new session for the user on the device with this clientUniqueKey: the device's client is
     * found by its key or registered as a new (not authorised) client.
     */
    public synchronized Session login(User user, String clientUniqueKey) {
        long now = System.currentTimeMillis();
        String key = clientUniqueKey == null || clientUniqueKey.isEmpty() ? "unknown-device" : clientUniqueKey;
        Client client = null;
        for (Client c : user.clients) {
            if (key.equals(c.uniqueKey)) {
                client = c;
            }
        }
        if (client == null) {
            client = new Client();
            client.id = nextId();
            client.name = "Android";
            client.uniqueKey = key;
            client.created = now;
            user.clients.add(client);
        }
        client.lastLogin = now;
        Session s = new Session();
        s.id = randomKey();
        s.userId = user.id;
        s.clientId = client.id;
        s.created = now;
        sessions.put(s.id, s);
        return s;
    }

    public synchronized User addUser(String username, String password, String email, String firstName, String lastName, Offering offering) {
        User u = new User();
        u.id = nextId();
        u.username = username;
        u.password = password;
        u.email = email;
        u.firstName = firstName;
        u.lastName = lastName;
        u.picture = "u0u1-" + u.id;
        u.channelId = 1;
        u.partnerId = 1;
        u.shareAlbums = u.shareArtists = u.sharePlaylists = u.shareTracks = true;
        subscribe(u, offering);
        users.put(u.id, u);
        return u;
    }

    /** Gives the user the offering's subscription, valid for its period from now. */
    public synchronized void subscribe(User u, Offering o) {
        u.subscriptionId = o.id;
        u.subscriptionName = o.name;
        u.subscriptionType = o.type;
        u.daysInPeriod = o.daysInPeriod;
        u.price = o.price;
        u.highestSoundQuality = o.highestSoundQuality;
        u.subscriptionStatus = "ACTIVE";
        u.validUntil = System.currentTimeMillis() + o.daysInPeriod * 24L * 3600 * 1000;
    }

    public synchronized Offering offering(int id) {
        for (Offering o : offerings) {
            if (o.id == id) {
                return o;
            }
        }
        return null;
    }

    public synchronized Playlist createPlaylist(User owner, String title) {
        Playlist p = new Playlist();
        p.id = nextId();
        p.uuid = java.util.UUID.randomUUID().toString();
        p.title = title;
        p.description = "";
        p.type = "USER";
        p.creatorId = owner.id;
        p.image = "";
        p.created = System.currentTimeMillis();
        p.lastUpdated = p.created;
        p.etag = newEtag();
        playlists.put(p.uuid, p);
        return p;
    }

    /** Marks a playlist as changed: a new ETag and lastUpdated. */
    public synchronized void touch(Playlist p) {
        p.etag = newEtag();
        p.lastUpdated = System.currentTimeMillis();
    }

    // ---- helpers -------------------------------------------------------------------------------

    private static String text(JsonNode node, String field) {
        JsonNode v = node.path(field);
        return v.isMissingNode() || v.isNull() ? null : v.asText();
    }

    /** "yyyy-MM-dd" (UTC) or a full ISO date; null gives the fallback. */
    static long date(String value, long fallback) {
        if (value == null || value.isEmpty()) {
            return fallback;
        }
        String[] patterns = {"yyyy-MM-dd'T'HH:mm:ss.SSSZ", "yyyy-MM-dd'T'HH:mm:ssZ", "yyyy-MM-dd"};
        for (String pattern : patterns) {
            SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.US);
            f.setTimeZone(TimeZone.getTimeZone("UTC"));
            f.setLenient(false);
            try {
                return f.parse(value).getTime();
            } catch (ParseException e) {
                // try the next form
            }
        }
        return fallback;
    }

    /** The wire form of dates: yyyy-MM-dd'T'HH:mm:ss.SSS+0000 (UTC). */
    public static String iso(long ms) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(ms));
    }

    public static int qualityIndex(String quality) {
        for (int i = 0; i < SOUND_QUALITIES.length; i++) {
            if (SOUND_QUALITIES[i].equals(quality)) {
                return i;
            }
        }
        return -1;
    }
}
