// Stand-in for the Giphy API (GiphyClient's /v1/gifs and /v1/stickers, trending and search): a
// catalogue of placeholder GIFs made here, found by title and tags, paged by offset and limit.
package standins;

import com.sun.net.httpserver.HttpExchange;

import java.awt.Color;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class GiphyServer extends StandInServer {
    private static final String[] COLORS = {"red", "orange", "yellow", "green", "blue", "purple", "pink", "gray"};
    private static final Color[] PAINTS = {Color.RED, Color.ORANGE, Color.YELLOW, Color.GREEN, Color.BLUE, new Color(128, 0, 128), Color.PINK, Color.GRAY};
    private static final String[] SUBJECTS = {"cat", "dog", "party", "dance"};
    private static final int DEFAULT_LIMIT = 25;

    /** One catalogue entry: index, title and tags. */
    private static final class Gif {
        final int id;
        final String title;
        final List<String> tags;

        Gif(int id, String title, List<String> tags) {
            this.id = id;
            this.title = title;
            this.tags = tags;
        }

        /**
         * Each word must occur in the title or equal a tag, and hits keep catalogue order, unlike
         * Giphy, whose search is looser and ranked by relevance.
         */
        boolean matches(String[] words) {
            for (String word : words) {
                if (!title.contains(word) && !tags.contains(word)) {
                    return false;
                }
            }
            return true;
        }
    }

    private final List<Gif> catalogue = new ArrayList<>();

    public GiphyServer(int port) throws IOException {
        super(port);
        for (int s = 0; s < SUBJECTS.length; s++) {
            for (int c = 0; c < COLORS.length; c++) {
                catalogue.add(new Gif(catalogue.size(), COLORS[c] + " " + SUBJECTS[s], Arrays.asList(COLORS[c], SUBJECTS[s], "fun")));
            }
        }
    }

    @Override
    protected void handle(HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getPath();
        if (path.startsWith("/media/")) {
            int id = Integer.parseInt(path.substring("/media/".length(), path.indexOf(".gif")));
            send(exchange, 200, "image/gif", picture("gif", PAINTS[id % COLORS.length], 100, 100, catalogue.get(id).title));
            return;
        }
        // The api_key parameter is never read, so a request with any key or none is served, unlike
        // Giphy, which refuses a request without a valid key.
        Map<String, String> query = query(exchange);
        List<Gif> found = new ArrayList<>();
        if (path.endsWith("/trending")) {
            found.addAll(catalogue);
        } else if (path.endsWith("/search")) {
            String[] words = query.getOrDefault("q", "").toLowerCase(Locale.US).trim().split("\\s+");
            for (Gif gif : catalogue) {
                if (gif.matches(words)) {
                    found.add(gif);
                }
            }
        } else {
            sendJson(exchange, 404, "{\"meta\":{\"status\":404}}");
            return;
        }
        int offset = intParam(query, "offset", 0);
        int limit = intParam(query, "limit", DEFAULT_LIMIT);
        List<Gif> page = found.subList(Math.min(offset, found.size()), Math.min(offset + limit, found.size()));
        StringBuilder data = new StringBuilder();
        for (Gif gif : page) {
            String url = json(baseUrl() + "/media/" + gif.id + ".gif");
            data.append(data.length() == 0 ? "" : ",")
                .append("{\"type\":\"gif\",\"id\":\"").append(gif.id).append("\",\"title\":").append(json(gif.title))
                .append(",\"images\":{\"original\":{\"url\":").append(url).append(",\"width\":\"100\",\"height\":\"100\"}")
                .append(",\"fixed_height_small\":{\"url\":").append(url).append(",\"width\":\"100\",\"height\":\"100\"}}}");
        }
        sendJson(exchange, 200, "{\"data\":[" + data + "],\"pagination\":{\"total_count\":" + found.size()
            + ",\"count\":" + page.size() + ",\"offset\":" + offset + "},\"meta\":{\"status\":200}}");
    }
}
