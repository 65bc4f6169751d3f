/*
 * Answers each request by matching the Host header, with any port removed, and the path: files
 * from the data folder, a category's stories filtered by max_date, or vote counts. An unknown host
 * or path, or a missing file, gets 404, and a thrown exception gets 500 with its text. Vote counts
 * live in a concurrent map keyed "story-" or "grammar-" plus the id. Story counts start from
 * stories.json and grammar counts from 0. A vote of "1" adds one, and any other vote takes one
 * away, never below zero.
 */
package storyserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the app's story server, which cannot be had here. It serves, on 127.0.0.1:80, the
 * paths that the app calls on stories.example, apps.example and audio-host.example, computed from
 * the data files of one folder (stubs/data). Those names reach it through the JVM setting
 * -Djdk.net.hosts.file=stubs/hosts. Like counts start from the data and are counted for as long
 * as the server runs.
 */
public class StoryServer {
    private static final String STORY = "/apiv1/api/story";
    private final HttpServer server;
    private final File data;
    private final Map<String, Integer> likes = new ConcurrentHashMap<>();

    private StoryServer(File data) throws IOException {
        this.data = data;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 80), 0);
        server.createContext("/", exchange -> {
            try {
                handle(exchange);
            } catch (Exception e) {
                send(exchange, 500, e.toString().getBytes(StandardCharsets.UTF_8));
            }
        });
        server.start();
    }

    public static StoryServer start(File data) throws IOException {
        return new StoryServer(data);
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException, JSONException {
        String host = exchange.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        if (host.equals("apps.example") && path.equals("/promote/v1")) {
            sendFile(exchange, new File(data, "promote.json"));
        } else if (host.equals("audio-host.example") && path.startsWith("/audios/estory/")) {
            sendFile(exchange, new File(data, "audio/" + new File(path).getName()));
        } else if (!host.equals("stories.example")) {
            send(exchange, 404, new byte[0]);
        } else if (path.startsWith("/img/")) {
            sendFile(exchange, new File(data, path.replace("//", "/")));
        } else if (path.equals(STORY + "/cats")) {
            sendFile(exchange, new File(data, "cats.json"));
        } else if (path.startsWith(STORY + "/stories/") || path.startsWith(STORY + "/dialogs/")) {
            sendText(exchange, stories(Long.parseLong(path.substring(path.lastIndexOf('/') + 1)), query.get("max_date")));
        } else if (path.equals(STORY + "/vote") || path.equals("/apiv1/api/grammar/vote")) {
            String key = (path.contains("grammar") ? "grammar-" : "story-") + query.get("id");
            int count = Math.max(0, likes.computeIfAbsent(key, k -> storedLikes(query.get("id"), k))
                    + ("1".equals(query.get("vote")) ? 1 : -1));
            likes.put(key, count);
            sendText(exchange, String.valueOf(count));
        } else if (path.equals(STORY + "/sub")) {
            sendFile(exchange, new File(data, "subs/" + Long.parseLong(query.get("id")) + ".json"));
        } else {
            send(exchange, 404, new byte[0]);
        }
    }

    /** The category's stories updated after maxDate ("yyyy-MM-dd HH:mm:ss"), all when it is empty. */
    private String stories(long cat, String maxDate) throws IOException, JSONException {
        JSONArray all = new JSONArray(read(new File(data, "stories.json")));
        JSONArray result = new JSONArray();
        for (int i = 0; i < all.length(); i++) {
            JSONObject story = all.getJSONObject(i);
            if (story.getLong("cat") != cat || (maxDate != null && story.getString("updated").compareTo(maxDate) <= 0)) {
                continue;
            }
            story.put("liked", likes.getOrDefault("story-" + story.getLong("id"), story.getInt("liked")));
            story.put("size", new File(data, "audio/" + story.getString("audio")).length());
            result.put(story);
        }
        return result.toString();
    }

    private int storedLikes(String id, String key) {
        if (key.startsWith("grammar-")) {
            return 0;
        }
        try {
            JSONArray all = new JSONArray(read(new File(data, "stories.json")));
            for (int i = 0; i < all.length(); i++) {
                if (all.getJSONObject(i).getString("id").equals(id)) {
                    return all.getJSONObject(i).getInt("liked");
                }
            }
        } catch (IOException | JSONException ignored) {
        }
        return 0;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> params = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                params.put(eq < 0 ? pair : pair.substring(0, eq),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private static void sendFile(HttpExchange exchange, File file) throws IOException {
        if (!file.isFile()) {
            send(exchange, 404, new byte[0]);
        } else {
            send(exchange, 200, Files.readAllBytes(file.toPath()));
        }
    }

    private static void sendText(HttpExchange exchange, String text) throws IOException {
        send(exchange, 200, text.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
