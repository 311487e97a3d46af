/*
 * Each request under /dtapi/ runs through the synchronized handle, so the user, image, listing and
 * record maps are touched one request at a time, while the volatile maintenance flag can be set
 * from another thread. A stored image path is answered with its bytes. Any other path must lie
 * under API, where the body is parsed as multipart or as a URL-encoded form. Status checks and
 * registration need no token; every other call looks up the User by the token_id that registration
 * returned and is passed to answer. An unknown token gets an error with code 200, and an unknown
 * path under a known token gets 404. The listed map marks each upload new until its first
 * photo/processed listing. The constructor starts serving at once, and apiUrl reports the port
 * that was actually bound.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the app's server, which can't be had here: the API under /dtapi/index.php/v1/ on
 * 127.0.0.1, JDK only. It registers apps, counts uploads against 25 a day, keeps uploaded
 * images, lists them as processed (the dream itself, a neural network, is not rebuilt: the
 * processed image is the uploaded one) and serves them under /dtapi/images/, and records the
 * download reports and analytics it is sent. Run alone: java stubs/server/stubserver/DreamServer.java PORT [maintenance]
 */
public class DreamServer {

    public static final String API = "/dtapi/index.php/v1/";
    static final int DAILY_UPLOADS = 25;

    static class User {
        final String id;
        final String uuid;
        final List<String> images = new ArrayList<>();
        final List<LocalDate> uploadDays = new ArrayList<>();

        User(String id, String uuid) {
            this.id = id;
            this.uuid = uuid;
        }
    }

    private final HttpServer server;
    private final Map<String, User> users = new HashMap<>();
    private final Map<String, byte[]> images = new HashMap<>();
    private final Map<String, Boolean> listed = new HashMap<>();
    private final Map<String, List<Map<String, String>>> recorded = new HashMap<>();
    private volatile boolean maintenance;

    public DreamServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/dtapi/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        DreamServer server = new DreamServer(Integer.parseInt(args[0]));
        server.setMaintenance(args.length > 1 && args[1].equals("maintenance"));
        System.out.println("Server stand-in on " + server.apiUrl());
    }

    public String apiUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + API;
    }

    public void setMaintenance(boolean maintenance) {
        this.maintenance = maintenance;
    }

    public void stop() {
        server.stop(0);
    }

    /** What the app sent to path (photo/download, analytic/save), oldest first. */
    public synchronized List<Map<String, String>> recorded(String path) {
        return new ArrayList<>(recorded.getOrDefault(path, new ArrayList<>()));
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body = exchange.getRequestBody().readAllBytes();
        if (path.startsWith("/dtapi/images/") && images.containsKey(path)) {
            send(exchange, 200, "image/jpeg", images.get(path));
            return;
        }
        if (!path.startsWith(API)) {
            send(exchange, 404, "text/plain", "not found".getBytes());
            return;
        }
        path = path.substring(API.length());
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        Map<String, String> params = new HashMap<>();
        Map<String, byte[]> files = new HashMap<>();
        if (type != null && type.startsWith("multipart/form-data")) {
            parseMultipart(body, type.substring(type.indexOf("boundary=") + 9), params, files);
        } else {
            parseForm(new String(body, StandardCharsets.UTF_8), params);
        }
        String answer;
        if (path.equals("account/check_server_status")) {
            answer = maintenance
                    ? "{\"status\":\"maintenance\",\"message\":\"The server is in maintenance. Please come back later.\"}"
                    : "{\"status\":\"success\",\"message\":\"The server is ready again.\"}";
        } else if (path.equals("account/register")) {
            String token = UUID.randomUUID().toString();
            User user = new User(String.valueOf(users.size() + 1), params.get("uuid"));
            users.put(token, user);
            answer = "{\"status\":\"success\",\"token_id\":\"" + token + "\",\"user_id\":\"" + user.id + "\"}";
        } else {
            User user = users.get(params.get("token_id"));
            answer = user == null ? "{\"status\":\"error\",\"message\":\"Unknown token_id\"}" : answer(user, path, params, files);
        }
        send(exchange, answer == null ? 404 : 200, "application/json", (answer == null ? "{\"status\":\"error\",\"message\":\"Unknown path\"}" : answer).getBytes(StandardCharsets.UTF_8));
    }

    private String answer(User user, String path, Map<String, String> params, Map<String, byte[]> files) {
        LocalDate today = LocalDate.now();
        int uploadsToday = (int) user.uploadDays.stream().filter(today::equals).count();
        switch (path) {
            case "account/upload_permission":
                return "{\"status\":\"success\",\"can_upload\":" + (uploadsToday < DAILY_UPLOADS)
                        + ",\"total_upload_count\":\"" + uploadsToday + "\"}";
            case "photo/upload":
                if (!files.containsKey("img_post")) {
                    return "{\"status\":\"error\",\"message\":\"No img_post file\"}";
                }
                if (uploadsToday >= DAILY_UPLOADS) {
                    return "{\"status\":\"error\",\"message\":\"Upload limit reached\"}";
                }
                String image = "/dtapi/images/" + user.id + "_" + (images.size() + 1) + ".jpg";
                images.put(image, files.get("img_post"));
                listed.put(image, false);
                user.images.add(image);
                user.uploadDays.add(today);
                return "{\"status\":\"success\"}";
            case "photo/processed":
                StringBuilder list = new StringBuilder();
                boolean anyNew = false;
                for (String img : user.images) {
                    boolean isNew = !listed.put(img, true);
                    anyNew |= isNew;
                    String id = img.substring(img.lastIndexOf('/') + 1, img.length() - 4);
                    list.append(list.length() == 0 ? "" : ",").append("{\"id\":\"").append(id).append("\",\"url\":\"")
                            .append("http://127.0.0.1:").append(server.getAddress().getPort()).append(img)
                            .append("\",\"new_image\":").append(isNew).append("}");
                }
                return "{\"status\":\"success\",\"new_image\":" + anyNew + ",\"images\":[" + list + "]}";
            case "photo/download":
            case "analytic/save":
                recorded.computeIfAbsent(path, k -> new ArrayList<>()).add(params);
                return "{\"status\":\"success\"}";
            default:
                return null;
        }
    }

    private static void parseForm(String body, Map<String, String> params) {
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
    }

    /** ISO-8859-1 maps each byte to one char, so a file part's bytes come back unchanged. */
    private static void parseMultipart(byte[] body, String boundary, Map<String, String> params, Map<String, byte[]> files) {
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : text.split("--" + boundary)) {
            int split = part.indexOf("\r\n\r\n");
            if (split < 0) {
                continue;
            }
            String head = part.substring(0, split);
            String value = part.substring(split + 4, part.length() - 2);
            int nameAt = head.indexOf("name=\"") + 6;
            String name = head.substring(nameAt, head.indexOf('"', nameAt));
            if (head.contains("filename=")) {
                files.put(name, value.getBytes(StandardCharsets.ISO_8859_1));
            } else {
                params.put(name, new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            }
        }
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] data) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, data.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(data);
        }
    }
}
