// Local stand-in for the Facebook Graph API (https://graph.<domain>/v2.2/...) that the Facebook SDK calls, served
// over TLS on a loopback port of its own next to replacement.MusicServer.
package replacement;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * The Graph calls the app makes: GET me ({id, name}), POST me/music.listens (song, album or playlist,
 * start_time, end_time; needs publish_actions) -> {id}, POST {id} (end_time, paused) and DELETE {id} (or POST
 * with method=delete) -> true; and what the SDK asks itself when it is granted new permissions: a batch (POST
 * with "batch") of me and me/permissions. The access_token names the account (Store.facebookTokens); what it
 * may do is what the account has granted the app (Store.facebookPermissions); an unknown token gives
 * OAuthException 190. Parameters come in the query or as a
 * (gzipped) form. Anything else (such as the SDK's query of its app's settings) is a Graph error, 400. The key pair, for the name graph.localhost,
 * is made by the JDK's keytool once per JVM; trust() is an SSLContext that trusts it, as a device's store would.
 */
public class GraphService extends OutsideHandler {

    private static final ObjectMapper JSON = new ObjectMapper();
    private static final String PASSWORD = "graph-localhost";
    private static KeyStore keys;

    /** One music.listens action, as last posted or updated. */
    public static class Listen {
        public final String id;
        public final long uid;
        public String song;
        public String album;
        public String playlist;
        public String startTime;
        public String endTime;
        public String paused;

        Listen(String id, long uid) {
            this.id = id;
            this.uid = uid;
        }
    }

    /** Action id -> listen, in the order posted; deleted ones are gone. */
    public final Map<String, Listen> listens = new LinkedHashMap<String, Listen>();

    private final Store store;
    private final HttpsServer https;
    private final SSLContext trust;
    private final AtomicLong nextId = new AtomicLong(880000000000000L);

    GraphService(Store store, Executor executor) throws IOException {
        this.store = store;
        try {
            KeyManagerFactory km = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            km.init(keys(), PASSWORD.toCharArray());
            SSLContext server = SSLContext.getInstance("TLS");
            server.init(km.getKeyManagers(), null, null);
            KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
            trusted.load(null, null);
            trusted.setCertificateEntry("graph", keys().getCertificate("graph"));
            TrustManagerFactory tm = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tm.init(trusted);
            trust = SSLContext.getInstance("TLS");
            trust.init(null, tm.getTrustManagers(), null);
            https = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 16);
            https.setHttpsConfigurator(new HttpsConfigurator(server));
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
        https.createContext("/", this);
        https.setExecutor(executor);
        https.start();
    }

    private static synchronized KeyStore keys() throws IOException, GeneralSecurityException {
        if (keys == null) {
            File dir = Files.createTempDirectory("graph-tls").toFile();
            File file = new File(dir, "graph.p12");
            try {
                Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                        "-alias", "graph", "-keyalg", "RSA", "-keysize", "2048", "-validity", "36500",
                        "-dname", "CN=graph.localhost", "-ext", "SAN=dns:graph.localhost,ip:127.0.0.1", "-storetype", "PKCS12",
                        "-keystore", file.getPath(), "-storepass", PASSWORD, "-keypass", PASSWORD)
                        .redirectErrorStream(true).start();
                keytool.getInputStream().close();
                if (keytool.waitFor() != 0) {
                    throw new IOException("keytool failed: " + keytool.exitValue());
                }
                KeyStore store = KeyStore.getInstance("PKCS12");
                try (InputStream in = new FileInputStream(file)) {
                    store.load(in, PASSWORD.toCharArray());
                }
                keys = store;
            } catch (InterruptedException e) {
                throw new IOException(e);
            } finally {
                file.delete();
                dir.delete();
            }
        }
        return keys;
    }

    public int port() {
        return https.getAddress().getPort();
    }

    public SSLContext trust() {
        return trust;
    }

    void stop() {
        https.stop(0);
    }

    /** The listens the account with this uid has, oldest first. */
    public synchronized List<Listen> listensOf(long uid) {
        List<Listen> result = new ArrayList<Listen>();
        for (Listen l : listens.values()) {
            if (l.uid == uid) {
                result.add(l);
            }
        }
        return result;
    }

    private static class GraphError extends RuntimeException {
        final int code;
        final String type;

        GraphError(int code, String type, String message) {
            super(message);
            this.code = code;
            this.type = type;
        }

        Map<String, Object> body() {
            return Router.map("error", Router.map("message", getMessage(), "type", type, "code", code));
        }
    }

    @Override
    void answer(Router.Req r) throws IOException {
        // The SDK posts its parameters as a gzipped form (multipart only with attachments, which the
        // app sends none of); a GET says gzip too, with no body.
        byte[] raw = r.body.length > 0 && "gzip".equals(r.header("Content-Encoding"))
                ? Router.readAll(new GZIPInputStream(new ByteArrayInputStream(r.body))) : r.body;
        Map<String, String> p = new HashMap<String, String>(r.query);
        p.putAll(Router.parse(new String(raw, StandardCharsets.UTF_8)));
        String path = r.ex.getRequestURI().getPath();
        try {
            Object body = p.containsKey("batch") ? batch(p) : call(r.method, path, p);
            send(r.ex, 200, "application/json", JSON.writeValueAsString(body));
        } catch (GraphError e) {
            send(r.ex, 400, "application/json", JSON.writeValueAsString(e.body()));
        }
    }

    /** Each request of the batch answered as if sent alone: {code, headers, body as JSON text}. */
    private List<Object> batch(Map<String, String> p) throws IOException {
        List<Object> answers = new ArrayList<Object>();
        for (JsonNode n : JSON.readTree(p.get("batch"))) {
            String[] url = n.path("relative_url").asText().split("\\?", 2);
            Map<String, String> params = Router.parse(url.length > 1 ? url[1] : null);
            params.putAll(Router.parse(n.path("body").asText(null)));
            if (!params.containsKey("access_token") && p.containsKey("access_token")) {
                params.put("access_token", p.get("access_token"));
            }
            try {
                answers.add(Router.map("code", 200, "headers", new ArrayList<Object>(), "body",
                        JSON.writeValueAsString(call(n.path("method").asText("GET"), url[0], params))));
            } catch (GraphError e) {
                answers.add(Router.map("code", 400, "headers", new ArrayList<Object>(), "body", JSON.writeValueAsString(e.body())));
            }
        }
        return answers;
    }

    private synchronized Object call(String method, String rawPath, Map<String, String> p) {
        String path = rawPath.replaceFirst("^/?(v\\d+\\.\\d+)?/?", "");
        String token = p.get("access_token");
        Long uid = token == null ? null : store.facebookTokens.get(token);
        if (uid == null) {
            throw new GraphError(190, "OAuthException", "Invalid OAuth access token.");
        }
        List<String> granted = store.facebookPermissions.get(uid);
        String m = method.equalsIgnoreCase("POST") && "delete".equalsIgnoreCase(p.get("method")) ? "DELETE" : method.toUpperCase();
        if (m.equals("GET") && path.equals("me")) {
            return Router.map("id", String.valueOf(uid), "name", store.facebookNames.get(uid));
        }
        if (m.equals("GET") && path.equals("me/permissions")) {
            List<Object> data = new ArrayList<Object>();
            for (String permission : granted) {
                data.add(Router.map("permission", permission, "status", "granted"));
            }
            return Router.map("data", data);
        }
        if (m.equals("POST") && path.equals("me/music.listens")) {
            if (!granted.contains("publish_actions")) {
                throw new GraphError(200, "OAuthException", "(#200) Requires extended permission: publish_actions");
            }
            if (p.get("song") == null) {
                throw new GraphError(100, "OAuthException", "(#100) song is required");
            }
            Listen l = new Listen(String.valueOf(nextId.incrementAndGet()), uid);
            l.song = p.get("song");
            l.album = p.get("album");
            l.playlist = p.get("playlist");
            l.startTime = p.get("start_time");
            l.endTime = p.get("end_time");
            listens.put(l.id, l);
            return Router.map("id", l.id);
        }
        Listen l = listens.get(path);
        if (l != null && l.uid == uid && (m.equals("POST") || m.equals("DELETE"))) {
            if (m.equals("DELETE")) {
                listens.remove(path);
            } else {
                l.endTime = p.containsKey("end_time") ? p.get("end_time") : l.endTime;
                l.paused = p.containsKey("paused") ? p.get("paused") : l.paused;
            }
            return Boolean.TRUE;
        }
        throw new GraphError(100, "GraphMethodException", "Unsupported " + m + " request.");
    }
}
