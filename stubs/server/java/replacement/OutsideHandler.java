// Local stand-in for the outside services the app calls besides its music API: the shared part of
// their small replacement handlers on replacement.MusicServer.
package replacement;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * A handler for one outside service, registered on MusicServer under the path its host serves
 * (core/Config.route keeps the path). Each request is read into a Router.Req; answer() writes the
 * reply, and anything it throws becomes a 500.
 */
abstract class OutsideHandler implements HttpHandler {

    @Override
    public void handle(HttpExchange ex) throws IOException {
        try {
            answer(new Router.Req(ex));
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", "Unknown error: " + e);
        } finally {
            ex.close();
        }
    }

    abstract void answer(Router.Req r) throws IOException;

    static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type + "; charset=UTF-8");
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(bytes);
            }
        }
    }

    static String xml(String text) {
        return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;");
    }
}
