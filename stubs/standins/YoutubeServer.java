// Stand-in for YouTube (the Data API's /youtube/v3/search and the downloader's get_video_info):
// a catalogue of small MP4 files in stubs/standins/media, found by title and paged by page token.
package standins;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class YoutubeServer extends StandInServer {
    private static final String[] TITLES = {"Beach day", "City walk", "Mountain hike", "Cooking pasta",
        "Morning run", "Beach sunset", "Dance practice", "City lights", "Snow day", "Cat nap",
        "Birthday party", "Night drive"};
    private static final String[] FILES = {"video-a.mp4", "video-b.mp4"};

    private final Path media;

    /** media: the folder of the catalogue's MP4 files. */
    public YoutubeServer(int port, Path media) throws IOException {
        super(port);
        this.media = media;
    }

    public YoutubeServer(int port) throws IOException {
        this(port, Paths.get("stubs", "standins", "media"));
    }

    private static String videoId(int index) {
        return "vid" + index;
    }

    @Override
    protected void handle(HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = query(exchange);
        if (path.equals("/youtube/v3/search")) {
            search(exchange, query);
        } else if (path.equals("/get_video_info")) {
            videoInfo(exchange, query.get("video_id"));
        } else if (path.startsWith("/videoplayback/")) {
            int index = Integer.parseInt(path.split("/")[2].substring(3));
            // The small and medium URLs of a video give the same file, and the quality in the path
            // is ignored. The file is picked by the id's parity, so vid3 gets video-b.mp4.
            send(exchange, 200, "video/mp4", Files.readAllBytes(media.resolve(FILES[index % FILES.length])));
        } else if (path.startsWith("/thumbnail/")) {
            send(exchange, 200, "image/png", picture("png", java.awt.Color.CYAN, 120, 90, path.substring("/thumbnail/".length())));
        } else {
            send(exchange, 404, "text/plain", new byte[0]);
        }
    }

    private void search(HttpExchange exchange, Map<String, String> query) throws IOException {
        String[] words = query.getOrDefault("q", "").toLowerCase(Locale.US).trim().split("\\s+");
        List<Integer> found = new ArrayList<>();
        for (int i = 0; i < TITLES.length; i++) {
            String title = TITLES[i].toLowerCase(Locale.US);
            boolean match = true;
            for (String word : words) {
                // A title matches only when it contains every query word as a substring, so
                // "beach" finds two titles and an empty q finds all of them. YouTube's search
                // ranks results and looks beyond titles.
                match &= title.contains(word);
            }
            if (match) {
                found.add(i);
            }
        }
        // Page tokens here are plain offsets into the matches, so the first page of five returns
        // nextPageToken "5". YouTube's page tokens are opaque strings.
        int from = intParam(query, "pageToken", 0);
        int to = Math.min(found.size(), from + intParam(query, "maxResults", 5));
        StringBuilder items = new StringBuilder();
        for (int i = from; i < to; i++) {
            int index = found.get(i);
            items.append(items.length() == 0 ? "" : ",")
                .append("{\"id\":{\"kind\":\"youtube#video\",\"videoId\":\"").append(videoId(index))
                .append("\"},\"snippet\":{\"title\":").append(json(TITLES[index]))
                .append(",\"channelTitle\":\"Stand-in channel\",\"thumbnails\":{\"default\":{\"url\":")
                .append(json(baseUrl() + "/thumbnail/" + videoId(index) + ".png")).append("}}}}");
        }
        String next = to < found.size() ? ",\"nextPageToken\":\"" + to + "\"" : "";
        sendJson(exchange, 200, "{\"kind\":\"youtube#searchListResponse\"" + next + ",\"items\":[" + items + "]}");
    }

    /** The form the downloader parses: url_encoded_fmt_stream_map of small and medium MP4 streams. */
    private void videoInfo(HttpExchange exchange, String id) throws IOException {
        String body;
        if (id == null || !id.startsWith("vid") || Integer.parseInt(id.substring(3)) >= TITLES.length) {
            body = "status=fail&reason=" + encode("This video does not exist.");
        } else {
            StringBuilder streams = new StringBuilder();
            for (String quality : new String[] {"small", "medium"}) {
                streams.append(streams.length() == 0 ? "" : ",")
                    .append("quality=").append(quality)
                    .append("&type=").append(encode("video/mp4; codecs=\"avc1.42001E, mp4a.40.2\""))
                    .append("&url=").append(encode(baseUrl() + "/videoplayback/" + id + "/" + quality + ".mp4"));
            }
            body = "status=ok&title=" + encode(TITLES[Integer.parseInt(id.substring(3))])
                + "&url_encoded_fmt_stream_map=" + encode(streams.toString());
        }
        send(exchange, 200, "application/x-www-form-urlencoded", body.getBytes(StandardCharsets.UTF_8));
    }

    private static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
