// Local stand-in for the OAuth 2.0 sign-in service the app's SPiD login uses (payment.schibsted.se:
// /login, /oauth/token, /logout), on replacement.MusicServer.
package replacement;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The authorisation-code flow and refresh: GET /login?response_type=code&client_id=&redirect_uri=
 * shows a sign-in form; its POST (email, password and the same three fields) answers 302 to
 * redirect_uri?code=CODE. POST /oauth/token exchanges grant_type=authorization_code (code,
 * redirect_uri) or grant_type=refresh_token (refresh_token) for
 * {"access_token","refresh_token","user_id" (a string),"token_type","expires_in"}; the client id
 * and secret come as form fields or HTTP Basic. Each refresh token is good once. Errors are
 * {"error": "..."} with 400 (401 for the client). /logout just answers.
 *
 * Accounts are the music users that have a SPiD link (e-mail and password as on the music server;
 * the token and SPiD user id the music server knows). Held for tests: codes and refreshTokens
 * (-> e-mail), and the number of grants of each kind.
 */
public class OAuthService extends OutsideHandler {

    public static final String CLIENT_ID = "YOUR_CLIENT_ID";
    public static final String CLIENT_SECRET = "YOUR_CLIENT_SECRET";

    private static final ObjectMapper JSON = new ObjectMapper();

    private final Store store;
    public final Map<String, String> codes = new ConcurrentHashMap<String, String>();
    public final Map<String, String> refreshTokens = new ConcurrentHashMap<String, String>();
    public final AtomicInteger codeGrants = new AtomicInteger();
    public final AtomicInteger refreshGrants = new AtomicInteger();

    OAuthService(Store store) {
        this.store = store;
    }

    @Override
    void answer(Router.Req r) throws IOException {
        String path = r.ex.getRequestURI().getPath();
        if (path.equals("/login")) {
            login(r);
        } else if (path.equals("/oauth/token") && r.method.equals("POST")) {
            token(r);
        } else if (path.equals("/logout")) {
            send(r.ex, 200, "text/html", "<html><body>Signed out</body></html>");
        } else {
            send(r.ex, 404, "application/json", "{\"error\":\"not_found\"}");
        }
    }

    private void login(Router.Req r) throws IOException {
        Map<String, String> p = r.method.equals("POST") ? r.form : r.query;
        String redirect = p.get("redirect_uri");
        if (!CLIENT_ID.equals(p.get("client_id")) || !"code".equals(p.get("response_type")) || redirect == null) {
            send(r.ex, 400, "text/html", "<html><body>Invalid request</body></html>");
            return;
        }
        String error = "";
        if (r.method.equals("POST")) {
            Store.User user = account(p.get("email"));
            if (user != null && user.password.equals(p.get("password"))) {
                String code = UUID.randomUUID().toString();
                codes.put(code, user.email);
                r.ex.getResponseHeaders().set("Location", redirect + "?code=" + code);
                send(r.ex, 302, "text/html", "");
                return;
            }
            error = "<p>Wrong e-mail or password</p>";
        }
        send(r.ex, 200, "text/html", "<html><body><h1>Sign in</h1>" + error + "<form method=\"post\" action=\"/login\">"
                + "<input name=\"email\"><input name=\"password\" type=\"password\">"
                + hidden("client_id", CLIENT_ID) + hidden("response_type", "code") + hidden("redirect_uri", redirect)
                + "<button>Sign in</button></form></body></html>");
    }

    private void token(Router.Req r) throws IOException {
        String clientId = r.f("client_id");
        String secret = r.f("client_secret");
        String basic = r.header("Authorization");
        if (basic != null && basic.startsWith("Basic ")) {
            String[] pair = new String(Base64.getDecoder().decode(basic.substring(6).trim()), StandardCharsets.UTF_8).split(":", 2);
            clientId = java.net.URLDecoder.decode(pair[0], "UTF-8");
            secret = pair.length > 1 ? java.net.URLDecoder.decode(pair[1], "UTF-8") : null;
        }
        if (!CLIENT_ID.equals(clientId) || !CLIENT_SECRET.equals(secret)) {
            send(r.ex, 401, "application/json", "{\"error\":\"invalid_client\"}");
            return;
        }
        String email;
        if ("authorization_code".equals(r.f("grant_type")) && r.f("code") != null) {
            email = codes.remove(r.f("code"));
            codeGrants.incrementAndGet();
        } else if ("refresh_token".equals(r.f("grant_type")) && r.f("refresh_token") != null) {
            email = refreshTokens.remove(r.f("refresh_token"));
            refreshGrants.incrementAndGet();
        } else {
            send(r.ex, 400, "application/json", "{\"error\":\"unsupported_grant_type\"}");
            return;
        }
        Store.User user = email == null ? null : account(email);
        if (user == null) {
            send(r.ex, 400, "application/json", "{\"error\":\"invalid_grant\"}");
            return;
        }
        String refresh = UUID.randomUUID().toString();
        refreshTokens.put(refresh, user.email);
        send(r.ex, 200, "application/json", JSON.writeValueAsString(Router.map("access_token", user.spidToken,
                "refresh_token", refresh, "user_id", user.spidUserId, "token_type", "Bearer", "expires_in", 7200)));
    }

    /** The music user with a SPiD link under this e-mail, or null. */
    private Store.User account(String email) {
        Store.User user = email == null ? null : store.user(email);
        return user != null && user.spidToken != null && user.email.equals(email) ? user : null;
    }

    private static String hidden(String name, String value) throws IOException {
        return "<input type=\"hidden\" name=\"" + name + "\" value=\"" + xml(value) + "\">";
    }
}
