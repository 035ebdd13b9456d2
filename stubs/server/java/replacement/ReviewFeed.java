// Local stand-in for the review XML feed the app reads critics' scores from (popyoular/*).
package replacement;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Answers the review feed's calls under /music on replacement.MusicServer (core/Config.route sends
 * the feed's host there and keeps the path), from review-data.json, keyed to the music server's
 * album ids:
 * - GET /music/review-sources/collections/shared/{collection}/toplist?time=&min-count=&max-length=&mapped-by=
 *   albums with at least min-count reviews added within the time (weeks, months, years),
 * - GET /music/review-sources/{source host}/toplist/reviews/shared/{collection}?time=&min-count=&max-length=&mapped-by=
 *   albums that source reviewed within the time, its review first,
 * - GET /music/mappings/{partner}/{albumId}/reviews/shared/{collection}/aggregated?include-reviews=
 *   one album's aggregated review (404 when no critic reviewed it).
 * Every call needs an "Authorization: Basic ..." header (401 without). Each aggregated review maps
 * its subject to the album id for the partner the request names.
 */
class ReviewFeed implements HttpHandler {

    public static final String DATA_FILE = "review-data.json";

    private static final Map<String, Integer> DAYS = new HashMap<String, Integer>();

    static {
        DAYS.put("weeks", 28);
        DAYS.put("months", 183);
        DAYS.put("years", 3 * 365);
    }

    static class Review {
        String uri;
        String name;
        double normalized;
        String display;
        double score;
        String date;
        int ageDays;
        String link;
        final List<String> quotes = new ArrayList<String>();
    }

    static class Album {
        int id;
        String title;
        String artist;
        final List<Review> reviews = new ArrayList<Review>();
    }

    private final Map<Integer, Album> albums = new LinkedHashMap<Integer, Album>();

    ReviewFeed() throws IOException {
        InputStream in = ReviewFeed.class.getClassLoader().getResourceAsStream(DATA_FILE);
        if (in == null) {
            throw new IOException("data file not on the class path: " + DATA_FILE);
        }
        try {
            for (JsonNode n : new ObjectMapper().readTree(in).path("albums")) {
                Album a = new Album();
                a.id = n.path("id").asInt();
                a.title = n.path("title").asText();
                a.artist = n.path("artist").asText();
                for (JsonNode r : n.path("reviews")) {
                    Review review = new Review();
                    review.uri = r.path("uri").asText();
                    review.name = r.path("name").asText();
                    review.normalized = r.path("normalized").asDouble();
                    review.display = r.path("display").asText();
                    review.score = r.path("score").asDouble();
                    review.date = r.path("date").asText();
                    review.ageDays = r.path("ageDays").asInt();
                    review.link = r.path("link").asText();
                    for (JsonNode q : r.path("quotes")) {
                        review.quotes.add(q.asText());
                    }
                    a.reviews.add(review);
                }
                albums.put(a.id, a);
            }
        } finally {
            in.close();
        }
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        try {
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            if (auth == null || !auth.startsWith("Basic ") || !credentials(auth.substring(6).trim())) {
                send(ex, 401, "<error>authorization required</error>");
                return;
            }
            String[] p = ex.getRequestURI().getPath().substring(1).split("/");
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            String xml = null;
            if (p.length == 6 && p[1].equals("review-sources") && p[2].equals("collections") && p[5].equals("toplist")) {
                xml = toplist(null, q);
            } else if (p.length == 7 && p[1].equals("review-sources") && p[3].equals("toplist")) {
                xml = toplist(p[2], q);
            } else if (p.length == 8 && p[1].equals("mappings") && p[7].equals("aggregated")) {
                Album a = albums.get(number(p[3]));
                if (a != null) {
                    xml = aggregated(a, p[2], a.reviews, number(q.get("include-reviews"), 50));
                }
            }
            if (xml == null) {
                send(ex, 404, "<error>not found</error>");
            } else {
                send(ex, 200, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + xml);
            }
        } catch (NumberFormatException e) {
            send(ex, 400, "<error>bad request</error>");
        } finally {
            ex.close();
        }
    }

    /** user:password, Base64 encoded (both parts given). */
    private static boolean credentials(String encoded) {
        try {
            String plain = new String(Base64.getDecoder().decode(encoded), StandardCharsets.UTF_8);
            return plain.indexOf(':') > 0 && plain.indexOf(':') < plain.length() - 1;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /** The albums with at least min-count reviews within the time (of the source, when given). */
    private String toplist(String source, Map<String, String> q) {
        Integer days = DAYS.get(q.get("time"));
        if (days == null) {
            throw new NumberFormatException("time");
        }
        int minCount = number(q.get("min-count"), 1);
        int maxLength = number(q.get("max-length"), 30);
        StringBuilder xml = new StringBuilder("<toplist><items>");
        int length = 0;
        for (Album a : albums.values()) {
            List<Review> ordered = new ArrayList<Review>();
            int count = 0;
            for (Review r : a.reviews) {
                boolean counts = r.ageDays <= days && (source == null || source.equals(r.uri));
                if (counts) {
                    count++;
                }
                // The source's own review comes first.
                ordered.add(counts && source != null ? 0 : ordered.size(), r);
            }
            if (count >= minCount && length < maxLength) {
                xml.append(aggregated(a, q.get("mapped-by"), ordered, ordered.size()));
                length++;
            }
        }
        return xml.append("</items></toplist>").toString();
    }

    private static String aggregated(Album a, String partner, List<Review> reviews, int include) {
        double sum = 0;
        for (Review r : a.reviews) {
            sum += r.normalized;
        }
        StringBuilder xml = new StringBuilder("<aggregated-review><subject>")
                .append(element("title", a.title)).append(element("artist", a.artist)).append("<mappings>");
        if (partner != null) {
            xml.append("<mapping>").append(element("partner", partner)).append(element("id", String.valueOf(a.id)))
                    .append("</mapping>");
        }
        xml.append("</mappings></subject><collection-info>")
                .append(element("count", String.valueOf(a.reviews.size())))
                .append(element("formatted-score", String.format(Locale.US, "%.2f", sum / a.reviews.size())))
                .append("</collection-info><reviews>");
        for (Review r : reviews.subList(0, Math.min(include, reviews.size()))) {
            xml.append("<review link=\"").append(escape(r.link)).append("\">")
                    .append(element("normalized-score", String.valueOf(r.normalized)))
                    .append(element("display-score", r.display))
                    .append(element("score", String.valueOf(r.score)))
                    .append(element("publication-date-short", r.date))
                    .append(element("elapsed-since-added", r.ageDays + " days ago"))
                    .append("<quotes>");
            for (String quote : r.quotes) {
                xml.append("<quote>").append(element("text", quote)).append("</quote>");
            }
            xml.append("</quotes><images><small-logo link=\"http://logos.example/").append(escape(r.uri))
                    .append("/small.png\"/><large-logo link=\"http://logos.example/").append(escape(r.uri))
                    .append("/large.png\"/></images><review-source>").append(element("uri", r.uri))
                    .append(element("name", r.name)).append("</review-source></review>");
        }
        return xml.append("</reviews></aggregated-review>").toString();
    }

    private static String element(String name, String text) {
        return "<" + name + ">" + escape(text) + "</" + name + ">";
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static int number(String text) {
        return Integer.parseInt(text);
    }

    private static int number(String text, int fallback) {
        return text == null ? fallback : Integer.parseInt(text);
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> q = new HashMap<String, String>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    q.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        return q;
    }

    private static void send(HttpExchange ex, int status, String xml) throws IOException {
        byte[] body = xml.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/xml;charset=UTF-8");
        ex.sendResponseHeaders(status, body.length);
        OutputStream out = ex.getResponseBody();
        out.write(body);
        out.close();
    }
}
