// Local stand-in for the app's music API backend: it serves the API, audio, images and web login pages,
// the review feed (replacement.ReviewFeed) under /music, and the other outside services named below.
package replacement;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A small working replacement of the app's music API backend, on 127.0.0.1 only. Point the app at
 * it with the system property wamp.server = url() (core/Config.route keeps the path, so the API
 * arrives under /v1, images under /images and /im/im). The outside services answer under their own
 * hosts' paths: Last.fm under /2.0/ (lastFm), the tweet timeline under /1.1/ (tweets), the OAuth
 * sign-in under /login, /oauth/token and /logout (oauth). The Facebook Graph API (graph) answers over TLS on
 * a port of its own, for the setting wamp.facebook = facebookDomain(); graph.trust() trusts its certificate.
 *
 * Java API:
 *   MusicServer server = MusicServer.start(0);   // 0 = a free loopback port; data from music-data.json
 *   server.url();                                // "http://127.0.0.1:<port>"
 *   server.store();                              // the state it holds (users, sessions, playlists, ...)
 *   server.store().setWebLogin(true);            // /properties/loginurl then names this server's web login page
 *   server.store().issueLoginToken(userId);      // a token for POST /login/token or an activation link
 *   server.stop();
 * Each start loads a fresh copy of the data. Start from the command line with
 *   mvn -B -q test-compile exec:java -Dexec.mainClass=replacement.MusicServer [-Dexec.args=PORT]
 */
public class MusicServer {

    public static final String DATA_FILE = "music-data.json";

    private final HttpServer http;
    private final ExecutorService executor;
    private final Store store;

    /** The outside services the app reaches through the same setting, each under its host's paths. */
    public final LastFmService lastFm = new LastFmService();
    public final TweetService tweets = new TweetService(this);
    public final OAuthService oauth;
    /** The Graph API over TLS on a port of its own; the app reaches it through facebookDomain(). */
    public final GraphService graph;

    private MusicServer(int port) throws IOException {
        System.setProperty("java.awt.headless", "true");
        store = Store.load(DATA_FILE);
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 16);
        http.createContext("/", new Router(this, store));
        http.createContext("/music", new ReviewFeed());
        oauth = new OAuthService(store);
        http.createContext("/2.0/", lastFm);
        http.createContext("/1.1/", tweets);
        http.createContext("/login", oauth);
        http.createContext("/oauth/", oauth);
        http.createContext("/logout", oauth);
        executor = Executors.newCachedThreadPool();
        http.setExecutor(executor);
        http.start();
        graph = new GraphService(store, executor);
    }

    /** Starts a server with fresh data on 127.0.0.1 at the port (0 = any free port). */
    public static MusicServer start(int port) throws IOException {
        return new MusicServer(port);
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** The domain for the setting wamp.facebook: the SDK then calls https://graph.localhost:<port>. */
    public String facebookDomain() {
        return "localhost:" + graph.port();
    }

    /** The in-memory state, for assertions and set-up. */
    public Store store() {
        return store;
    }

    public void stop() {
        http.stop(0);
        graph.stop();
        executor.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        MusicServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println(server.url());
    }
}
