// A stand-in for the shop's stamp-card server, which can't be had here: a small
// working replacement on loopback, reading its data from a JSON data file on each request.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class StampServer {
    private final File dataFile;
    private final File imageDir;
    private final HttpServer server;

    private StampServer(File dataFile, File imageDir, int port) throws IOException {
        this.dataFile = dataFile;
        this.imageDir = imageDir;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext("/", this::handle);
    }

    public static StampServer start(File dataFile, File imageDir, int port) throws IOException {
        StampServer stampServer = new StampServer(dataFile, imageDir, port);
        stampServer.server.start();
        return stampServer;
    }

    public void stop() {
        server.stop(0);
    }

    /** A request the server turns down; the message goes back to the client. */
    private static class Refused extends Exception {
        Refused(String message) {
            super(message);
        }
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
            JSONObject data = new JSONObject(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8));
            JSONObject answer;
            switch (path) {
                case "/CONFIG_REQUEST":
                    answer = new JSONObject().put("config", data.get("config")).put("beacons", data.get("beacons"));
                    break;
                case "/STAMP_REQUEST":
                    answer = card(data, findUser(data, query.get("users_id")));
                    break;
                case "/STAMP_IMAGE":
                    sendImage(exchange, data, query.get("id"));
                    return;
                case "/STAMP_ADD":
                    answer = addStamp(data, query);
                    break;
                case "/MEMBER_LOGIN":
                    answer = memberLogin(data, query);
                    break;
                default:
                    throw new Refused("unknown request");
            }
            send(exchange, "application/json; charset=utf-8", answer.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Refused e) {
            sendError(exchange, e.getMessage());
        } catch (Exception e) {
            sendError(exchange, "bad data file");
        }
    }

    private JSONObject addStamp(JSONObject data, Map<String, String> query) throws Exception {
        JSONObject user = findKnownUser(data, query.get("users_id"));
        String label = LocalDate.now().format(DateTimeFormatter.ofPattern("MM/dd"));
        JSONObject stamp = new JSONObject().put("key", "normal").put("label", label).put("qr_id", 0);
        String qr = query.get("qr");
        if (qr != null) {
            long masterId = findQrMaster(data, qr.trim());
            stamp.put("key", "QR").put("qr_id", masterId);
        }
        user.getJSONArray("stamps").put(stamp);
        save(data);
        return card(data, user);
    }

    private JSONObject memberLogin(JSONObject data, Map<String, String> query) throws Exception {
        String name = query.getOrDefault("name", "").trim();
        String mobile = query.getOrDefault("mobile", "").trim();
        JSONObject user;
        try {
            user = findKnownUser(data, query.get("users_id"));
        } catch (Refused e) {
            user = null;
        }
        if (name.isEmpty() || mobile.isEmpty() || user == null) {
            throw new Refused("sign-in refused");
        }
        String token = UUID.randomUUID().toString();
        user.getJSONArray("members").put(new JSONObject().put("name", name).put("mobile", mobile).put("token", token));
        save(data);
        return new JSONObject().put("token", token);
    }

    private void sendImage(HttpExchange exchange, JSONObject data, String id) throws IOException {
        if (data.optBoolean("maintenance")) {
            send(exchange, "text/plain; charset=utf-8", "maintenance".getBytes(StandardCharsets.UTF_8));
            return;
        }
        File image = new File(imageDir, id + ".png");
        if (id != null && id.matches("\\d+") && image.isFile()) {
            send(exchange, "image/png", Files.readAllBytes(image.toPath()));
        } else {
            send(exchange, null, new byte[0]);
        }
    }

    private static JSONObject card(JSONObject data, JSONObject user) throws Exception {
        JSONObject shown = new JSONObject().put("id", user.get("id")).put("mode", user.get("mode"))
                .put("saved_stamp_count", user.get("saved_stamp_count"));
        JSONArray members = new JSONArray();
        JSONArray all = user.getJSONArray("members");
        for (int i = 0; i < all.length(); i++) {
            members.put(new JSONObject().put("name", all.getJSONObject(i).get("name")));
        }
        return new JSONObject().put("user", shown).put("stamps", user.get("stamps"))
                .put("members", members).put("modes", data.get("modes"));
    }

    /** An empty or missing id means the first user, the device's own. */
    private static JSONObject findUser(JSONObject data, String id) throws Exception {
        JSONArray users = data.getJSONArray("users");
        if ((id == null || id.isEmpty()) && users.length() > 0) {
            return users.getJSONObject(0);
        }
        return findKnownUser(data, id);
    }

    private static JSONObject findKnownUser(JSONObject data, String id) throws Exception {
        JSONArray users = data.getJSONArray("users");
        for (int i = 0; id != null && i < users.length(); i++) {
            if (id.trim().equals(String.valueOf(users.getJSONObject(i).get("id")))) {
                return users.getJSONObject(i);
            }
        }
        throw new Refused("unknown user");
    }

    private static long findQrMaster(JSONObject data, String text) throws Exception {
        JSONArray masters = data.getJSONObject("config").getJSONArray("qr_masters");
        for (int i = 0; i < masters.length(); i++) {
            long masterId = masters.getJSONObject(i).getLong("master_id");
            if (text.equals(String.valueOf(masterId))) {
                return masterId;
            }
        }
        throw new Refused("unknown QR code");
    }

    private void save(JSONObject data) throws Exception {
        // Android's org.json writes "/" as "\/"; undo that so the file stays easy to edit.
        String text = data.toString(2).replace("\\/", "/") + "\n";
        Files.write(dataFile.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery == null) {
            return query;
        }
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            query.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return query;
    }

    private static void sendError(HttpExchange exchange, String message) throws IOException {
        byte[] body = new JSONObject(Map.of("error", message)).toString().getBytes(StandardCharsets.UTF_8);
        send(exchange, "application/json; charset=utf-8", body);
    }

    private static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
        if (type != null) {
            exchange.getResponseHeaders().set("Content-Type", type);
        }
        exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
