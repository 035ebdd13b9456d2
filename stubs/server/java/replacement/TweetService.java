// Local stand-in for the Twitter REST API's user timeline (api.twitter.com/1.1/), on replacement.MusicServer.
package replacement;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * GET /1.1/statuses/user_timeline.json?screen_name=NAME: the tweets held for that screen name,
 * newest first, as the REST API's JSON (pictures served by this server under /images/tw/) (id_str, text, created_at, user.screen_name,
 * user.profile_image_url, entities.media with media_url, type and indices). An unknown screen name
 * gives 404 with error code 34.
 */
public class TweetService extends OutsideHandler {

    private static final ObjectMapper JSON = new ObjectMapper();

    /**
     * One status. mediaPath is a photo on this server (none when null) whose link starts at
     * mediaStart in the text.
     */
    public static class Tweet {
        public String id;
        public String text;
        public String createdAt;
        public String mediaPath;
        public int mediaStart;

        public Tweet(String id, String createdAt, String text) {
            this.id = id;
            this.createdAt = createdAt;
            this.text = text;
        }
    }

    /** Screen name -> its tweets, newest first. */
    public final Map<String, List<Tweet>> timelines = new ConcurrentHashMap<String, List<Tweet>>();

    private final MusicServer server;

    TweetService(MusicServer server) {
        this.server = server;
        Tweet photo = new Tweet("700000000000000002", "Tue Mar 03 20:15:00 +0000 2015",
                "Soundcheck done, doors at eight http://t.example/p1");
        photo.mediaPath = "/images/tw/p1/600x400.jpg";
        photo.mediaStart = photo.text.indexOf("http");
        timelines.put("northernlights", new ArrayList<Tweet>(java.util.Arrays.asList(photo,
                new Tweet("700000000000000001", "Mon Mar 02 09:30:00 +0000 2015", "New single out on Friday"))));
        timelines.put("karinordmann", new ArrayList<Tweet>(Collections.singletonList(
                new Tweet("700000000000000003", "Sun Mar 01 18:00:00 +0000 2015", "Back in the studio"))));
    }

    @Override
    void answer(Router.Req r) throws IOException {
        String name = r.q("screen_name");
        List<Tweet> timeline = name == null ? null : timelines.get(name);
        if (timeline == null || !r.method.equals("GET")
                || !r.ex.getRequestURI().getPath().equals("/1.1/statuses/user_timeline.json")) {
            send(r.ex, 404, "application/json", "{\"errors\":[{\"message\":\"Sorry, that page does not exist\",\"code\":34}]}");
            return;
        }
        List<Object> body = new ArrayList<Object>();
        for (Tweet t : timeline) {
            List<Object> media = new ArrayList<Object>();
            if (t.mediaPath != null) {
                media.add(Router.map("type", "photo", "media_url", server.url() + t.mediaPath,
                        "indices", java.util.Arrays.asList(t.mediaStart, t.text.length())));
            }
            body.add(Router.map("id_str", t.id, "text", t.text, "created_at", t.createdAt,
                    "user", Router.map("screen_name", name,
                            "profile_image_url", server.url() + "/images/tw/" + name + "/48x48_normal.jpg"),
                    "entities", Router.map("media", media)));
        }
        send(r.ex, 200, "application/json", JSON.writeValueAsString(body));
    }
}
