// Stand-in for C Channel (the BGM list, the upload server's categories, channels and upload, and
// the browser sign-in): data from stubs/standins/cchan.json and audio from stubs/standins/media/bgm.
// It checks the Basic auth and X-CChan headers as the app sends them; uploads are kept in a folder.
package standins;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.cryptonode.jncryptor.AES256JNCryptor;
import org.json.JSONArray;
import org.json.JSONObject;

public class CChanServer extends StandInServer {
    /** The credentials and token password that the app ships with. */
    private static final String USER = "YOUR_USERNAME";
    private static final String PASSWORD = "YOUR_PASSWORD";
    private static final String TOKEN_PASSWORD = "YOUR_TOKEN_PASSWORD";
    /** Where the sign-in sends the browser back to: the app's ShareActivity. */
    private static final String APP_RETURN = "pocketvideo://cchan";

    private final Path data;
    private final Path uploads;
    private final Set<String> tokens = new HashSet<>();

    public CChanServer(int port, Path data, Path uploads) throws IOException {
        super(port);
        this.data = data;
        this.uploads = uploads;
    }

    public CChanServer(int port) throws IOException {
        this(port, Paths.get("stubs", "standins"), Paths.get("target", "cchan-uploads"));
    }

    public Path uploads() {
        return uploads;
    }

    @Override
    protected void handle(HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getPath();
        if (path.equals("/ccauth/selfie")) {
            signIn(exchange);
            return;
        }
        if (path.startsWith("/bgm/")) {
            send(exchange, 200, "audio/mpeg", Files.readAllBytes(data.resolve("media").resolve("bgm").resolve(path.substring(5))));
            return;
        }
        String expected = "Basic " + Base64.getEncoder().encodeToString((USER + ":" + PASSWORD).getBytes(StandardCharsets.UTF_8));
        if (!expected.equals(exchange.getRequestHeaders().getFirst("Authorization"))
                || exchange.getRequestHeaders().getFirst("X-CChan-Language") == null) {
            sendJson(exchange, 401, "{\"status\":401}");
            return;
        }
        JSONObject catalogue = new JSONObject(new String(Files.readAllBytes(data.resolve("cchan.json")), StandardCharsets.UTF_8));
        switch (path) {
            case "/v1/bgm/all":
                sendJson(exchange, 200, bgmList(catalogue.getJSONArray("bgmCategories")));
                break;
            case "/recvapp/categories/":
                sendJson(exchange, 200, "{\"status\":200,\"categories\":" + catalogue.getJSONArray("categories") + "}");
                break;
            case "/recvapp/channels/":
                sendJson(exchange, 200, "{\"status\":200,\"channels\":" + catalogue.getJSONArray("channels") + "}");
                break;
            case "/recvapp/up/":
                upload(exchange);
                break;
            default:
                sendJson(exchange, 404, "{\"status\":404}");
        }
    }

    private String bgmList(JSONArray categories) throws Exception {
        JSONArray result = new JSONArray();
        for (int i = 0; i < categories.length(); i++) {
            JSONObject category = categories.getJSONObject(i);
            JSONArray files = category.getJSONArray("files");
            JSONArray bgmList = new JSONArray();
            for (int j = 0; j < files.length(); j++) {
                String file = files.getString(j);
                bgmList.put(new JSONObject().put("id", category.getString("id") + "-" + j)
                    .put("name", file.replace(".mp3", "")).put("url", baseUrl() + "/bgm/" + file)
                    .put("category_id", category.getString("id")));
            }
            result.put(new JSONObject().put("id", category.getString("id")).put("name", category.getString("name")).put("bgmlist", bgmList));
        }
        return "{\"status\":200,\"categories\":" + result + "}";
    }

    /** A GET shows the sign-in form; its POST signs in and sends the browser back to the app with the token. */
    private void signIn(HttpExchange exchange) throws Exception {
        if (exchange.getRequestMethod().equals("GET")) {
            send(exchange, 200, "text/html", ("<html><body><form method=\"post\" action=\"/ccauth/selfie\">"
                + "<input name=\"user\"><button>Sign in</button></form></body></html>").getBytes(StandardCharsets.UTF_8));
            return;
        }
        String user = parse(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8)).getOrDefault("user", "");
        if (user.isEmpty()) {
            send(exchange, 400, "text/plain", "No user".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String token = "token-" + user + "-" + System.nanoTime();
        synchronized (tokens) {
            tokens.add(token);
        }
        byte[] cipher = new AES256JNCryptor().encryptData(token.getBytes(StandardCharsets.UTF_8), TOKEN_PASSWORD.toCharArray());
        String at = URLEncoder.encode(Base64.getEncoder().encodeToString(cipher), "UTF-8");
        exchange.getResponseHeaders().set("Location", APP_RETURN + "?at=" + at);
        send(exchange, 302, "text/plain", new byte[0]);
    }

    /** Keeps the multipart file and its fields in a folder of its own under uploads. */
    private void upload(HttpExchange exchange) throws Exception {
        String token = exchange.getRequestHeaders().getFirst("X-CChan-Token");
        synchronized (tokens) {
            if (token == null || !tokens.contains(token)) {
                sendJson(exchange, 403, "{\"status\":403}");
                return;
            }
        }
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        String boundary = "--" + type.substring(type.indexOf("boundary=") + "boundary=".length());
        byte[] body = readAll(exchange.getRequestBody());
        Path folder = Files.createDirectories(uploads).resolve("upload-" + System.nanoTime());
        Files.createDirectories(folder);
        JSONObject fields = new JSONObject();
        int start = indexOf(body, boundary.getBytes(StandardCharsets.ISO_8859_1), 0);
        while (start >= 0) {
            int headersStart = start + boundary.length() + 2;
            int next = indexOf(body, ("\r\n" + boundary).getBytes(StandardCharsets.ISO_8859_1), headersStart);
            if (next < 0) {
                break;
            }
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersStart);
            String headers = new String(body, headersStart, headersEnd - headersStart, StandardCharsets.UTF_8);
            byte[] content = java.util.Arrays.copyOfRange(body, headersEnd + 4, next);
            Map<String, String> disposition = parse(headers.replaceAll("(?s).*Content-Disposition:[^;]*;", "").replace("\"", "").replace("; ", "&").split("\r\n")[0].trim());
            if (disposition.containsKey("filename")) {
                Files.write(folder.resolve(disposition.get("filename")), content);
            } else {
                fields.put(disposition.get("name"), new String(content, StandardCharsets.UTF_8));
            }
            start = next + 2;
        }
        Files.write(folder.resolve("fields.json"), fields.toString().getBytes(StandardCharsets.UTF_8));
        sendJson(exchange, 200, "{\"status\":200}");
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int read; (read = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
