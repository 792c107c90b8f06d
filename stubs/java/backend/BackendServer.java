// Stands for the app's backend server: the HTTP API under /api/ that ApiClient calls, and the
// images that its photo URLs point at. A small working stand-in on the JDK's HTTP server and
// Jackson, holding its state in memory, loaded from a seed file on each start.
// Pushes (a new match, a message) go through the GCM stand-in to the user's registered device.
//
// Seed file: the system property backend.seed, else stubs/data/seed.json relative to the working
// directory (the project root). Images: the folder "images" beside the seed file.
// Start alone: java -cp <classes>:<jackson jars> backend.BackendServer [port, default 8080]
package backend;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class BackendServer {
    private static final ObjectMapper JSON = new ObjectMapper();
    private static final Set<String> GENDERS = Set.of("None", "Male", "Female");

    static class Photo {
        int id;
        String source; // a file name under images/, or an absolute URL as the client gave it
    }

    static class User {
        int id, age;
        String name, gender = "None", summary = "", provider, token, lastActive;
        Double latitude, longitude;
        List<Photo> photos = new ArrayList<>();
        String searchGender; // null until settings are set: then defaults apply
        int minimumAge, maximumAge, radius;
        Set<Integer> likes = new HashSet<>(), dislikes = new HashSet<>();
        int deviceType;
        String deviceToken;
    }

    static class Match {
        int id, userA, userB;
        String date;
        List<Message> messages = new ArrayList<>();

        int other(int userId) {
            return userA == userId ? userB : userA;
        }
    }

    static class Message {
        String id, text, date;
        int from, to;
    }

    record Report(int byUserId, int userId, String reason) {
    }

    /** Thrown by a handler to answer with this status and a plain-text reason. */
    static class Status extends RuntimeException {
        final int code;

        Status(int code, String reason) {
            super(reason);
            this.code = code;
        }
    }

    /** One request: its path under /api/, parameters (query and form), JSON body and session user. */
    static class Req {
        HttpExchange exchange;
        String method, path, host;
        Map<String, String> params = new HashMap<>();
        JsonNode json;
        User user;

        String param(String name) {
            String value = params.get(name);
            if (value == null) throw new Status(400, "missing parameter " + name);
            return value;
        }

        int intParam(String name) {
            try {
                return Integer.parseInt(param(name));
            } catch (NumberFormatException e) {
                throw new Status(400, "not a number: " + name);
            }
        }

        JsonNode body() {
            if (json == null) throw new Status(400, "JSON body expected");
            return json;
        }
    }

    private final Map<Integer, User> users = new LinkedHashMap<>();
    private final Map<Integer, Match> matches = new LinkedHashMap<>();
    private final Map<String, Integer> sessions = new HashMap<>();
    private final List<Report> reports = new ArrayList<>();
    private final Path imageDir;
    private int nextUserId = 1, nextPhotoId = 1, nextMatchId = 1;
    private HttpServer server;

    BackendServer(Path seedFile) throws IOException {
        imageDir = seedFile.toAbsolutePath().getParent().resolve("images");
        for (JsonNode u : JSON.readTree(seedFile.toFile()).path("users")) {
            User user = new User();
            user.id = u.path("id").asInt();
            user.name = u.path("name").asText();
            user.age = u.path("age").asInt();
            user.gender = u.path("gender").asText("None");
            user.latitude = u.path("latitude").asDouble();
            user.longitude = u.path("longitude").asDouble();
            user.summary = u.path("summary").asText("");
            user.provider = u.path("provider").asText();
            user.token = u.path("token").asText();
            for (JsonNode file : u.path("photos")) addPhoto(user, file.asText());
            JsonNode settings = u.path("settings");
            if (settings.isObject()) applySettings(user, settings);
            for (JsonNode liked : u.path("likes")) user.likes.add(liked.asInt());
            users.put(user.id, user);
            nextUserId = Math.max(nextUserId, user.id + 1);
        }
        // Likes that the seed already holds both ways are matches from the start.
        for (User a : users.values())
            for (int b : a.likes)
                if (a.id < b && users.containsKey(b) && users.get(b).likes.contains(a.id)) createMatch(a.id, b);
    }

    /** Starts a server on 127.0.0.1 with the seed file named by backend.seed or the default. Port 0 takes a free port. */
    public static BackendServer start(int port) throws IOException {
        BackendServer backend = new BackendServer(Paths.get(System.getProperty("backend.seed", "stubs/data/seed.json")));
        backend.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        backend.server.createContext("/", backend::handle);
        backend.server.start();
        return backend;
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The device token that the user's device last registered (for tests: no path answers it). */
    public String deviceToken(int userId) {
        return users.get(userId).deviceToken;
    }

    /** The reports received so far, as Report[byUserId=.., userId=.., reason=..] (for tests: no path answers them). */
    public String reports() {
        return reports.toString();
    }

    public static void main(String[] args) throws IOException {
        BackendServer backend = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Backend listening on " + backend.baseUrl() + " (API under /api/)");
    }

    // ---- HTTP plumbing ----

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if (path.startsWith("/images/")) {
                serveImage(exchange, path.substring("/images/".length()));
                return;
            }
            if (!path.startsWith("/api/")) throw new Status(404, "not found");
            Req req = readRequest(exchange, path.substring("/api/".length()));
            Object result = route(req);
            if (result instanceof String text) {
                send(exchange, 200, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
            } else {
                send(exchange, 200, "application/json; charset=utf-8", JSON.writeValueAsBytes(result));
            }
        } catch (Status s) {
            send(exchange, s.code, "text/plain; charset=utf-8", s.getMessage().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
            send(exchange, 500, "text/plain; charset=utf-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            exchange.close();
        }
    }

    private Req readRequest(HttpExchange exchange, String path) throws IOException {
        Req req = new Req();
        req.exchange = exchange;
        req.method = exchange.getRequestMethod();
        req.path = path;
        req.host = exchange.getRequestHeaders().getFirst("Host");
        if (req.host == null) req.host = "127.0.0.1:" + server.getAddress().getPort();
        parseForm(exchange.getRequestURI().getRawQuery(), req.params);
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        if (!body.isBlank()) {
            if (type.contains("json")) {
                try {
                    req.json = JSON.readTree(body);
                } catch (IOException e) {
                    throw new Status(400, "bad JSON");
                }
            } else {
                parseForm(body, req.params);
            }
        }
        String cookies = exchange.getRequestHeaders().getFirst("Cookie");
        if (cookies != null) {
            for (String cookie : cookies.split(";")) {
                String[] kv = cookie.trim().split("=", 2);
                if (kv.length == 2 && kv[0].equals("session") && sessions.containsKey(kv[1]))
                    req.user = users.get(sessions.get(kv[1]));
            }
        }
        return req;
    }

    private static void parseForm(String raw, Map<String, String> into) {
        if (raw == null || raw.isEmpty()) return;
        for (String pair : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            into.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) exchange.getResponseBody().write(body);
    }

    private void serveImage(HttpExchange exchange, String file) throws IOException {
        Path image = imageDir.resolve(file).normalize();
        if (file.contains("/") || !image.startsWith(imageDir) || !Files.isRegularFile(image))
            throw new Status(404, "no such image");
        send(exchange, 200, "image/png", Files.readAllBytes(image));
    }

    // ---- routes ----

    private Object route(Req r) {
        String call = r.method + " " + r.path;
        switch (call) {
            case "POST oauth/login":
                return signIn(r, r.body().path("type").asText(), r.body().path("token").asText());
            case "GET oauth/logincallback":
                return signIn(r, "vk", r.param("code"));
        }
        if (r.user == null) throw new Status(401, "sign in first");
        User me = r.user;
        me.lastActive = now();

        switch (call) {
            case "GET user/verify":
                me.deviceType = Integer.parseInt(r.params.getOrDefault("deviceType", "0"));
                me.deviceToken = r.params.get("deviceToken");
                return profile(me, me, r.host);
            case "GET user/profile":
                return profile(me, me, r.host);
            case "PUT user/profile":
                if (r.params.containsKey("summary")) me.summary = r.params.get("summary");
                if (r.params.containsKey("gender")) me.gender = gender(r.params.get("gender"));
                return profile(me, me, r.host);
            case "GET user/settings":
                return settings(me);
            case "PUT user/settings":
                applySettings(me, r.body());
                return settings(me);
            case "POST user/like":
                return like(me, r.body().path("likedUserId").asInt(), r.body().path("liked").asBoolean(), r.host);
            case "POST user/photo": {
                Photo photo = addPhoto(me, source(r.body().path("source").asText("")));
                return photo(photo, r.host);
            }
            case "GET match/search":
                return search(me, r);
            case "GET match/list": {
                ArrayNode list = JSON.createArrayNode();
                for (Match match : matches.values())
                    if (match.userA == me.id || match.userB == me.id) list.add(match(match, me, r.host));
                return list;
            }
            case "DELETE match": {
                Match match = myMatch(me, r.intParam("id"));
                matches.remove(match.id);
                int reason = Integer.parseInt(r.params.getOrDefault("reason", "0"));
                if (reason != 0) reports.add(new Report(me.id, match.other(me.id), String.valueOf(reason)));
                return JSON.createObjectNode().put("deleted", match.id);
            }
            case "GET message":
                return messages(me, r);
            case "POST message":
                return sendMessage(me, r.body());
            case "POST photos":
                return photo(addPhoto(me, source(r.param("source"))), r.host);
            case "POST photos/batch": {
                if (Boolean.parseBoolean(r.params.get("overrideAll"))) me.photos.clear();
                for (JsonNode item : r.body()) addPhoto(me, source(item.path("source").asText("")));
                return photos(me, r.host);
            }
            case "POST reporteduser": {
                int userId = r.body().path("userId").asInt();
                if (!users.containsKey(userId)) throw new Status(404, "no such user");
                reports.add(new Report(me.id, userId, r.body().path("reason").asText("None")));
                return JSON.createObjectNode().put("reported", userId);
            }
            case "PUT device":
                me.deviceType = r.body().path("deviceType").asInt();
                me.deviceToken = r.body().path("deviceToken").asText(null);
                return JSON.createObjectNode().put("deviceType", me.deviceType).put("deviceToken", me.deviceToken);
        }

        String[] parts = r.path.split("/");
        if (parts.length == 2 && parts[0].equals("matches") && r.method.equals("GET")) {
            Match match = myMatch(me, number(parts[1]));
            return profile(users.get(match.other(me.id)), me, r.host);
        }
        if (parts.length == 2 && parts[0].equals("photos")) {
            Photo photo = me.photos.stream().filter(p -> p.id == number(parts[1])).findFirst()
                    .orElseThrow(() -> new Status(404, "no such photo"));
            if (r.method.equals("DELETE")) {
                me.photos.remove(photo);
                return photos(me, r.host);
            }
            if (r.method.equals("PUT")) {
                reorder(me, photo, r.intParam("order"), Boolean.parseBoolean(r.params.get("updateOthers")));
                return photos(me, r.host);
            }
        }
        throw new Status(404, "no route for " + call);
    }

    /** Finds or creates the user of this token, opens a session and answers whether the user is new. */
    private String signIn(Req r, String provider, String token) {
        if (token.isEmpty()) throw new Status(400, "token missing");
        User user = users.values().stream()
                .filter(u -> provider.equals(u.provider) && token.equals(u.token)).findFirst().orElse(null);
        boolean isNew = user == null;
        if (isNew) {
            user = new User();
            user.id = nextUserId++;
            user.name = "New user";
            user.age = 18;
            user.provider = provider;
            user.token = token;
            users.put(user.id, user);
        }
        user.lastActive = now();
        String session = UUID.randomUUID().toString();
        sessions.put(session, user.id);
        r.exchange.getResponseHeaders().add("Set-Cookie", "session=" + session + "; Path=/");
        return Boolean.toString(isNew);
    }

    /** A like; one that makes a match pushes the match to both users' devices. */
    private ObjectNode like(User me, int likedUserId, boolean liked, String host) {
        User other = users.get(likedUserId);
        if (other == null || other == me) throw new Status(404, "no such user");
        ObjectNode result = JSON.createObjectNode().put("likedUserId", likedUserId).put("liked", liked);
        if (!liked) {
            me.likes.remove(likedUserId);
            me.dislikes.add(likedUserId);
            return result.put("matchId", 0);
        }
        me.dislikes.remove(likedUserId);
        me.likes.add(likedUserId);
        Match match = findMatch(me.id, likedUserId);
        if (match == null && other.likes.contains(me.id)) {
            match = createMatch(me.id, likedUserId);
            pushMatch(match, me, other, host);
            pushMatch(match, other, me, host);
        }
        return result.put("matchId", match == null ? 0 : match.id);
    }

    private ArrayNode search(User me, Req r) {
        try {
            me.latitude = Double.parseDouble(r.param("latitude"));
            me.longitude = Double.parseDouble(r.param("longitude"));
        } catch (NumberFormatException e) {
            throw new Status(400, "bad coordinates");
        }
        ObjectNode settings = settings(me);
        List<User> found = new ArrayList<>();
        for (User other : users.values()) {
            if (other == me || me.likes.contains(other.id) || me.dislikes.contains(other.id)) continue;
            if (!other.gender.equals(settings.path("gender").asText()) || other.latitude == null) continue;
            if (other.age < settings.path("minimumAge").asInt() || other.age > settings.path("maximumAge").asInt()) continue;
            if (distance(me, other) > settings.path("radius").asInt() * 1000L) continue;
            found.add(other);
        }
        found.sort((a, b) -> Long.compare(distance(me, a), distance(me, b)));
        ArrayNode list = JSON.createArrayNode();
        for (User other : found) list.add(profile(other, me, r.host));
        return list;
    }

    private ArrayNode messages(User me, Req r) {
        Match match = myMatch(me, r.intParam("matchId"));
        int count = r.params.containsKey("count") ? r.intParam("count") : match.messages.size();
        List<Message> last = match.messages.subList(Math.max(0, match.messages.size() - count), match.messages.size());
        ArrayNode list = JSON.createArrayNode();
        for (Message message : last) list.add(message(message, match));
        return list;
    }

    private ObjectNode sendMessage(User me, JsonNode body) {
        Match match = myMatch(me, body.path("matchId").asInt());
        String text = body.path("content").asText("");
        if (text.isBlank()) throw new Status(400, "empty message");
        Message message = new Message();
        message.id = body.hasNonNull("messageId") ? body.path("messageId").asText() : UUID.randomUUID().toString();
        message.text = text;
        message.date = now();
        message.from = me.id;
        message.to = match.other(me.id);
        match.messages.add(message);
        push(users.get(message.to), "2", JSON.createObjectNode()
                .put("messageId", message.id).put("matchId", match.id).put("body", message.text)
                .put("sentDate", message.date).put("fromUserId", message.from).put("toUserId", message.to));
        return message(message, match);
    }

    /** Pushes a new match to a user's device: notificationType 1, the match as that user sees it. */
    private void pushMatch(Match match, User to, User other, String host) {
        push(to, "1", JSON.createObjectNode()
                .put("matchId", match.id).put("userId", to.id).put("matchedUserId", other.id)
                .put("matchedUserName", other.name).put("matchedDate", match.date)
                .put("matchedProfilePhoto", other.photos.isEmpty() ? null : url(other.photos.get(0), host)));
    }

    /** Sends a push through GCM to the device that the user registered last (none: GCM drops it). */
    private static void push(User to, String type, ObjectNode body) {
        GoogleCloudMessaging.send(to.deviceToken, Map.of("notificationType", type, "body", body.toString()));
    }

    /** Moves the photo to the index "order": the photo there swaps places with it, or with updateOthers the rest shift. */
    private static void reorder(User me, Photo photo, int order, boolean updateOthers) {
        if (order < 0 || order >= me.photos.size()) throw new Status(400, "order out of range");
        int from = me.photos.indexOf(photo);
        if (updateOthers) {
            me.photos.remove(from);
            me.photos.add(order, photo);
        } else {
            me.photos.set(from, me.photos.get(order));
            me.photos.set(order, photo);
        }
    }

    // ---- state helpers ----

    private Photo addPhoto(User user, String source) {
        Photo photo = new Photo();
        photo.id = nextPhotoId++;
        photo.source = source;
        user.photos.add(photo);
        return photo;
    }

    private static String source(String source) {
        if (source.isBlank()) throw new Status(400, "photo source missing");
        return source;
    }

    private Match createMatch(int a, int b) {
        Match match = new Match();
        match.id = nextMatchId++;
        match.userA = a;
        match.userB = b;
        match.date = now();
        matches.put(match.id, match);
        return match;
    }

    private Match findMatch(int a, int b) {
        return matches.values().stream()
                .filter(m -> (m.userA == a && m.userB == b) || (m.userA == b && m.userB == a))
                .findFirst().orElse(null);
    }

    private Match myMatch(User me, int matchId) {
        Match match = matches.get(matchId);
        if (match == null || (match.userA != me.id && match.userB != me.id)) throw new Status(404, "no such match");
        return match;
    }

    private static void applySettings(User user, JsonNode settings) {
        user.searchGender = gender(settings.path("gender").asText());
        user.minimumAge = settings.path("minimumAge").asInt();
        user.maximumAge = settings.path("maximumAge").asInt();
        user.radius = settings.path("radius").asInt();
    }

    private static String gender(String value) {
        if (!GENDERS.contains(value)) throw new Status(400, "unknown gender " + value);
        return value;
    }

    /** Great-circle distance in metres; 0 when either has no location. */
    private static long distance(User a, User b) {
        if (a.latitude == null || b.latitude == null) return 0;
        double dLat = Math.toRadians(b.latitude - a.latitude), dLon = Math.toRadians(b.longitude - a.longitude);
        double h = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(a.latitude)) * Math.cos(Math.toRadians(b.latitude)) * Math.pow(Math.sin(dLon / 2), 2);
        return Math.round(2 * 6371000 * Math.asin(Math.sqrt(h)));
    }

    private static int number(String text) {
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            throw new Status(404, "not an id: " + text);
        }
    }

    private static String now() {
        // Always with milliseconds, the form the app parses (Instant.toString drops ".000").
        return DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSX").withZone(ZoneOffset.UTC).format(Instant.now());
    }

    // ---- JSON shapes, named as the app's models read them ----

    private ObjectNode profile(User u, User viewer, String host) {
        ObjectNode node = JSON.createObjectNode()
                .put("id", u.id).put("name", u.name).put("age", u.age).put("gender", u.gender)
                .put("distance", u == viewer ? 0 : distance(viewer, u))
                .put("lastActive", u.lastActive).put("summary", u.summary)
                .put("profilePhoto", u.photos.isEmpty() ? null : url(u.photos.get(0), host));
        node.set("photos", photos(u, host));
        return node;
    }

    private ArrayNode photos(User u, String host) {
        ArrayNode list = JSON.createArrayNode();
        for (Photo photo : u.photos) list.add(photo(photo, host));
        return list;
    }

    private ObjectNode photo(Photo photo, String host) {
        return JSON.createObjectNode().put("id", photo.id).put("source", url(photo, host));
    }

    private static String url(Photo photo, String host) {
        return photo.source.contains("://") ? photo.source : "http://" + host + "/images/" + photo.source;
    }

    /** The user's settings, or the defaults (the other gender, 18 to 35, 100 km) until set. */
    private ObjectNode settings(User u) {
        return JSON.createObjectNode()
                .put("gender", u.searchGender != null ? u.searchGender : u.gender.equals("Male") ? "Female" : "Male")
                .put("minimumAge", u.searchGender != null ? u.minimumAge : 18)
                .put("maximumAge", u.searchGender != null ? u.maximumAge : 35)
                .put("radius", u.searchGender != null ? u.radius : 100);
    }

    private ObjectNode match(Match match, User me, String host) {
        User other = users.get(match.other(me.id));
        Message last = match.messages.isEmpty() ? null : match.messages.get(match.messages.size() - 1);
        return JSON.createObjectNode()
                .put("matchId", match.id).put("matchDate", match.date)
                .put("name", other.name)
                .put("profilePhoto", other.photos.isEmpty() ? null : url(other.photos.get(0), host))
                .put("matchedUserID", other.id)
                .put("hasUpdates", last == null || last.from != me.id);
    }

    private static ObjectNode message(Message message, Match match) {
        return JSON.createObjectNode()
                .put("messageId", message.id).put("matchId", match.id).put("text", message.text)
                .put("dateTime", message.date).put("fromUserId", message.from).put("toUserId", message.to);
    }
}
