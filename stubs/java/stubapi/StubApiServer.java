// Stub API server: a stand-in for the app's backend API server, written for running and testing
// the app here. It answers every call of com.evrevik.api from in-memory
// state seeded from the class-path resource /stubapi/seed.json, and serves the files it names.
package stubapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's mobile API on http://127.0.0.1:PORT/api/mobile, plus the files it points at under
 * /files/. Every answer is computed from the state; all state access is synchronized on the
 * server.
 */
public final class StubApiServer {

    private static final String API = "/api/mobile";
    private static final String JSON_TYPE = "application/json; charset=utf-8";
    private static final Set<String> ROUTES = Set.of(
            "GET sports", "GET events", "GET events/*", "GET events/*/kiks", "POST events/*/kiks",
            "DELETE events/*/kiks/*", "POST users/signupManual", "POST users/loginManual",
            "POST users/forgotPassword", "POST users/loginFacebook", "GET soundsPacks",
            "GET soundsPacks/*/sounds", "GET users/*/soundsPacks", "POST users/*/soundsPacks",
            "GET users/*/credits");
    private static final Set<String> USER_ACTIONS =
            Set.of("signupManual", "loginManual", "forgotPassword", "loginFacebook");

    private record Sport(int id, String name) {}
    private record Team(String name, String logo) {}
    private record Event(int id, String name, int sportId, long start, long end, Team team1, Team team2) {}
    private record Sound(int id, String name, int position) {}
    private record Pack(int id, String name, String description, int price, List<Sound> sounds) {}
    private record Kik(int id, int eventId, int userId, long postingTime, String file) {}
    private record Upload(String filename, byte[] data) {}
    private record FileAnswer(byte[] data, String type) {}

    private static final class User {
        int id;
        String username, email, password, facebookId;
        int credits;
        final Set<Integer> packs = new LinkedHashSet<>();
    }

    /** An error answer: the status and the text sent as {"message": ...}. */
    private static final class ApiError extends Exception {
        private static final long serialVersionUID = 1L;
        final int status;

        ApiError(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private final HttpServer http;
    private final ExecutorService pool;
    private final String base;
    private final long startMillis = System.currentTimeMillis() / 1000 * 1000;

    private int startingCredits;
    private final Map<Integer, Sport> sports = new TreeMap<>();
    private final Map<Integer, Event> events = new TreeMap<>();
    private final TreeMap<Integer, User> users = new TreeMap<>();
    private final Map<Integer, Pack> packs = new TreeMap<>();
    private final Map<Integer, Kik> kiks = new TreeMap<>();
    private final Map<String, byte[]> files = new HashMap<>();
    private int nextKikId = 1;

    private StubApiServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        base = "http://127.0.0.1:" + http.getAddress().getPort();
        seed();
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-api");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        http.createContext("/", this::handle);
        http.start();
    }

    /** Starts a server with fresh state on the port (0 = any free port) of 127.0.0.1. */
    public static StubApiServer start(int port) throws IOException {
        return new StubApiServer(port);
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    /** The value for the app's API base URL, "http://127.0.0.1:PORT/api/mobile". */
    public String getUrl() {
        return base + API;
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    public static void main(String[] args) throws Exception {
        StubApiServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Stub API server running at " + server.getUrl());
        Thread.currentThread().join();
    }

    // ---- Seed data ----

    private void seed() throws IOException {
        try (InputStream in = StubApiServer.class.getResourceAsStream("/stubapi/seed.json")) {
            if (in == null) {
                throw new IOException("class-path resource /stubapi/seed.json not found");
            }
            JSONObject s = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            startingCredits = s.getInt("starting_credits");
            JSONArray a = s.getJSONArray("sports");
            for (int i = 0; i < a.length(); i++) {
                JSONObject o = a.getJSONObject(i);
                sports.put(o.getInt("id"), new Sport(o.getInt("id"), o.getString("name")));
            }
            a = s.getJSONArray("events");
            for (int i = 0; i < a.length(); i++) {
                JSONObject o = a.getJSONObject(i);
                long start = startMillis + o.getLong("start_in_minutes") * 60_000;
                events.put(o.getInt("id"), new Event(o.getInt("id"), o.getString("name"),
                        o.getInt("sport_id"), start, start + o.getLong("duration_minutes") * 60_000,
                        team(o.optJSONObject("team1")), team(o.optJSONObject("team2"))));
            }
            a = s.getJSONArray("packs");
            for (int i = 0; i < a.length(); i++) {
                JSONObject o = a.getJSONObject(i);
                List<Sound> list = new ArrayList<>();
                JSONArray sa = o.getJSONArray("sounds");
                for (int j = 0; j < sa.length(); j++) {
                    JSONObject so = sa.getJSONObject(j);
                    Sound sound = new Sound(so.getInt("id"), so.getString("name"), so.getInt("position"));
                    list.add(sound);
                    files.put(soundFile(sound), wav(330 + 110 * sound.position() + 20 * sound.id()));
                }
                list.sort(Comparator.comparingInt(Sound::position));
                Pack pack = new Pack(o.getInt("id"), o.getString("name"), o.getString("description"),
                        o.getInt("price"), List.copyOf(list));
                packs.put(pack.id(), pack);
                files.put(packIcon(pack), png(0xE08A1E));
            }
            a = s.getJSONArray("users");
            for (int i = 0; i < a.length(); i++) {
                JSONObject o = a.getJSONObject(i);
                User u = addUser(o.getInt("id"), o.getString("username"), o.optString("email", null),
                        o.optString("password", null), o.getInt("credits"));
                u.facebookId = o.optString("facebook_id", null);
                JSONArray owned = o.optJSONArray("packs");
                for (int j = 0; owned != null && j < owned.length(); j++) {
                    u.packs.add(owned.getInt(j));
                }
            }
            a = s.getJSONArray("kiks");
            for (int i = 0; i < a.length(); i++) {
                JSONObject o = a.getJSONObject(i);
                int id = o.getInt("id");
                String file = "/files/kiks/" + id + ".wav";
                files.put(file, wav(520 + 40 * id));
                kiks.put(id, new Kik(id, o.getInt("event_id"), o.getInt("user_id"),
                        startMillis - o.getLong("minutes_ago") * 60_000, file));
                nextKikId = Math.max(nextKikId, id + 1);
            }
        } catch (JSONException e) {
            throw new IOException("bad /stubapi/seed.json: " + e.getMessage(), e);
        }
    }

    private Team team(JSONObject o) throws JSONException {
        if (o == null) {
            return null;
        }
        String name = o.getString("name");
        String logo = "/files/images/teams/" + name.toLowerCase().replaceAll("[^a-z0-9]+", "-") + ".png";
        files.put(logo, png(0x2A6FDB));
        return new Team(name, logo);
    }

    private User addUser(int id, String username, String email, String password, int credits) {
        User u = new User();
        u.id = id;
        u.username = username;
        u.email = email;
        u.password = password;
        u.credits = credits;
        users.put(id, u);
        files.put(userPicture(u), png(0x3BA55C));
        return u;
    }

    private static String soundFile(Sound s) {
        return "/files/sounds/" + s.id() + ".wav";
    }

    private static String packIcon(Pack p) {
        return "/files/images/packs/" + p.id() + ".png";
    }

    private static String userPicture(User u) {
        return "/files/images/users/" + u.id + ".png";
    }

    // ---- HTTP plumbing ----

    private void handle(HttpExchange ex) throws IOException {
        int status = 200;
        String type = JSON_TYPE;
        byte[] out;
        try {
            Object answer = dispatch(ex);
            if (answer instanceof FileAnswer f) {
                out = f.data();
                type = f.type();
            } else {
                out = answer.toString().getBytes(StandardCharsets.UTF_8);
            }
        } catch (ApiError e) {
            status = e.status;
            out = message(e.getMessage());
        } catch (RuntimeException | IOException e) {
            status = 500;
            out = message("Server error: " + e);
        }
        try {
            ex.getResponseHeaders().set("Content-Type", type);
            boolean head = ex.getRequestMethod().equals("HEAD");
            ex.sendResponseHeaders(status, head ? -1 : out.length);
            if (!head) {
                try (OutputStream os = ex.getResponseBody()) {
                    os.write(out);
                }
            }
        } finally {
            ex.close();
        }
    }

    private static byte[] message(String text) {
        return obj("message", text).toString().getBytes(StandardCharsets.UTF_8);
    }

    private Object dispatch(HttpExchange ex) throws ApiError, IOException {
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getPath();
        if (path.startsWith("/files/")) {
            if (!method.equals("GET") && !method.equals("HEAD")) {
                throw new ApiError(405, "Method not allowed: " + method);
            }
            synchronized (this) {
                byte[] data = files.get(path);
                if (data == null) {
                    throw new ApiError(404, "File not found: " + path);
                }
                return new FileAnswer(data, fileType(path));
            }
        }
        if (!path.equals(API) && !path.startsWith(API + "/")) {
            throw new ApiError(404, "Not found: " + path);
        }
        String[] seg = Arrays.stream(path.substring(API.length()).split("/"))
                .filter(x -> !x.isEmpty()).toArray(String[]::new);
        Map<String, Upload> uploads = new HashMap<>();
        JSONObject p = params(ex, uploads);
        synchronized (this) {
            return route(method, seg, p, uploads);
        }
    }

    /** Merges the query and the body (JSON, form or multipart) into one object of parameters. */
    private static JSONObject params(HttpExchange ex, Map<String, Upload> uploads)
            throws ApiError, IOException {
        JSONObject p = new JSONObject();
        String query = ex.getRequestURI().getRawQuery();
        if (query != null) {
            mergeText(p, query);
        }
        byte[] body = ex.getRequestBody().readAllBytes();
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        if (type.toLowerCase().startsWith("multipart/")) {
            Matcher m = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(type);
            if (!m.find()) {
                throw new ApiError(400, "Multipart body without a boundary");
            }
            parseMultipart(body, m.group(1), p, uploads);
        } else if (body.length > 0) {
            mergeText(p, new String(body, StandardCharsets.UTF_8));
        }
        return p;
    }

    /** Reads "k=v&..." pairs, or a JSON object, plain or URL-encoded as a whole. */
    private static void mergeText(JSONObject p, String text) throws ApiError {
        String t = text.trim();
        try {
            if (t.startsWith("{") || t.regionMatches(true, 0, "%7B", 0, 3)) {
                String json = t.startsWith("{") ? t : URLDecoder.decode(t, StandardCharsets.UTF_8);
                JSONObject o = new JSONObject(json);
                for (Iterator<String> it = o.keys(); it.hasNext(); ) {
                    String k = it.next();
                    p.put(k, o.get(k));
                }
                return;
            }
            for (String pair : t.split("&")) {
                if (pair.isEmpty()) {
                    continue;
                }
                int eq = pair.indexOf('=');
                String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
                String v = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
                p.put(k, v);
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new ApiError(400, "Malformed request parameters: " + e.getMessage());
        }
    }

    private static final Pattern PART_NAME = Pattern.compile("[;\\s]name=\"([^\"]*)\"");
    private static final Pattern PART_FILE = Pattern.compile("filename=\"([^\"]*)\"");

    /** Text parts go into p, parts with a filename into uploads; the body is treated as bytes. */
    private static void parseMultipart(byte[] body, String boundary, JSONObject p,
            Map<String, Upload> uploads) throws ApiError {
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] next = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] blank = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        if (pos < 0) {
            throw new ApiError(400, "Malformed multipart body");
        }
        pos += delim.length;
        while (pos + 1 < body.length && !(body[pos] == '-' && body[pos + 1] == '-')) {
            int headEnd = indexOf(body, blank, pos);
            int end = headEnd < 0 ? -1 : indexOf(body, next, headEnd + 4);
            if (end < 0) {
                throw new ApiError(400, "Malformed multipart body");
            }
            String head = new String(body, pos, headEnd - pos, StandardCharsets.UTF_8);
            byte[] data = Arrays.copyOfRange(body, headEnd + 4, end);
            Matcher name = PART_NAME.matcher(head);
            Matcher file = PART_FILE.matcher(head);
            if (name.find()) {
                try {
                    if (file.find()) {
                        uploads.put(name.group(1), new Upload(file.group(1), data));
                    } else {
                        p.put(name.group(1), new String(data, StandardCharsets.UTF_8));
                    }
                } catch (JSONException e) {
                    throw new ApiError(400, "Malformed multipart part: " + e.getMessage());
                }
            }
            pos = end + next.length;
        }
    }

    private static int indexOf(byte[] data, byte[] what, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - what.length; i++) {
            for (int j = 0; j < what.length; j++) {
                if (data[i + j] != what[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static String fileType(String path) {
        String ext = path.substring(path.lastIndexOf('.') + 1).toLowerCase();
        switch (ext) {
            case "png": return "image/png";
            case "wav": return "audio/wav";
            case "m4a": case "mp4": case "aac": return "audio/mp4";
            case "mp3": return "audio/mpeg";
            case "3gp": return "audio/3gpp";
            default: return "application/octet-stream";
        }
    }

    /** Builds a JSONObject from key/value pairs; a null value leaves its key out. */
    private static JSONObject obj(Object... kv) {
        JSONObject o = new JSONObject();
        try {
            for (int i = 0; i < kv.length; i += 2) {
                o.put((String) kv[i], kv[i + 1]);
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return o;
    }

    /** A parameter as text, or null; "a[b]" also finds b inside the object a. */
    private static String str(JSONObject p, String key) {
        Object o = p.opt(key);
        int b = key.indexOf('[');
        if (o == null && b > 0 && key.endsWith("]")) {
            JSONObject inner = p.optJSONObject(key.substring(0, b));
            o = inner == null ? null : inner.opt(key.substring(b + 1, key.length() - 1));
        }
        return o == null || o == JSONObject.NULL ? null : o.toString().trim();
    }

    private static String required(JSONObject p, String key) throws ApiError {
        String v = str(p, key);
        if (v == null || v.isEmpty()) {
            throw new ApiError(400, "Missing field: " + key);
        }
        return v;
    }

    /** Parses an id; a missing or "null" value gives dflt, anything else not a number gives 400. */
    private static Integer intParam(String v, Integer dflt, String what) throws ApiError {
        if (v == null || v.isEmpty() || v.equals("null")) {
            return dflt;
        }
        try {
            return Integer.valueOf(v);
        } catch (NumberFormatException e) {
            throw new ApiError(400, "Not a number for " + what + ": " + v);
        }
    }

    // ---- Routes ----

    private Object route(String method, String[] seg, JSONObject p, Map<String, Upload> uploads)
            throws ApiError {
        String[] shape = seg.clone();
        if (shape.length > 1 && !(shape[0].equals("users") && USER_ACTIONS.contains(shape[1]))) {
            shape[1] = "*";
        }
        if (shape.length > 3) {
            shape[3] = "*";
        }
        String key = String.join("/", shape);
        switch (method + " " + key) {
            case "GET sports": {
                JSONArray a = new JSONArray();
                sports.values().forEach(s -> a.put(obj("id", s.id(), "name", s.name())));
                return obj("sports", a);
            }
            case "GET events":
                return listEvents(p);
            case "GET events/*":
                return eventJson(event(seg[1]));
            case "GET events/*/kiks":
                return listKiks(event(seg[1]), p);
            case "POST events/*/kiks":
                return postKik(event(seg[1]), p, uploads);
            case "DELETE events/*/kiks/*":
                return deleteKik(event(seg[1]), seg[3]);
            case "POST users/signupManual":
                return signup(p);
            case "POST users/loginManual": {
                String email = required(p, "email");
                String password = required(p, "password");
                User u = byEmail(email);
                if (u == null || u.password == null || !u.password.equals(password)) {
                    throw new ApiError(401, "Wrong email or password");
                }
                return obj("user", userJson(u));
            }
            case "POST users/forgotPassword": {
                User u = byEmail(required(p, "email"));
                if (u == null) {
                    throw new ApiError(404, "No account with this email");
                }
                return userJson(u);
            }
            case "POST users/loginFacebook":
                return facebookLogin(p);
            case "GET soundsPacks": {
                JSONArray a = new JSONArray();
                packs.values().forEach(pk -> a.put(packJson(pk)));
                return obj("soundsPacks", a);
            }
            case "GET soundsPacks/*/sounds":
                return listSounds(seg[1]);
            case "GET users/*/soundsPacks": {
                User u = seg[1].equals("(null)") ? null : user(seg[1]);
                JSONArray a = new JSONArray();
                for (Pack pk : packs.values()) {
                    if (pk.price() == 0 || (u != null && u.packs.contains(pk.id()))) {
                        a.put(packJson(pk));
                    }
                }
                return obj("soundsPacks", a);
            }
            case "POST users/*/soundsPacks":
                return buy(user(seg[1]), p);
            case "GET users/*/credits":
                return obj("credits", user(seg[1]).credits);
            default:
                for (String r : ROUTES) {
                    if (r.endsWith(" " + key)) {
                        throw new ApiError(405, "Method " + method + " not allowed on "
                                + API + "/" + String.join("/", seg));
                    }
                }
                throw new ApiError(404, "Not found: " + API + "/" + String.join("/", seg));
        }
    }

    private Event event(String id) throws ApiError {
        Event e = events.get(intParam(id, -1, "event id"));
        if (e == null) {
            throw new ApiError(404, "Event not found");
        }
        return e;
    }

    private User user(String id) throws ApiError {
        User u = null;
        try {
            u = users.get(Integer.valueOf(id));
        } catch (NumberFormatException e) {
            // not a number: no such user
        }
        if (u == null) {
            throw new ApiError(404, "User not found");
        }
        return u;
    }

    private int nextUserId() {
        return users.isEmpty() ? 1 : users.lastKey() + 1;
    }

    private User byEmail(String email) {
        for (User u : users.values()) {
            if (u.email != null && u.email.equalsIgnoreCase(email)) {
                return u;
            }
        }
        return null;
    }

    private static boolean live(Event e, long now) {
        return e.start() <= now && now < e.end();
    }

    private JSONObject listEvents(JSONObject p) throws ApiError {
        boolean liveOnly = "true".equalsIgnoreCase(str(p, "live")) || "1".equals(str(p, "live"));
        Integer sportId = intParam(str(p, "sport_id"), null, "sport_id");
        if (sportId != null && sportId == 0) {
            liveOnly = true;
            sportId = null;
        }
        long now = System.currentTimeMillis();
        List<Event> list = new ArrayList<>();
        for (Event e : events.values()) {
            if ((!liveOnly || live(e, now)) && (sportId == null || e.sportId() == sportId)) {
                list.add(e);
            }
        }
        list.sort(Comparator.comparingLong(Event::start).thenComparingInt(Event::id));
        JSONArray a = new JSONArray();
        list.forEach(e -> a.put(eventJson(e)));
        return obj("events", a);
    }

    private JSONObject eventJson(Event e) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ssZ");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        long count = kiks.values().stream().filter(k -> k.eventId() == e.id()).count();
        return obj("id", e.id(), "name", e.name(), "kiks_count", count, "sport_id", e.sportId(),
                "start_time", f.format(new Date(e.start())),
                "team1", teamJson(e.team1()), "team2", teamJson(e.team2()));
    }

    private JSONObject teamJson(Team t) {
        return t == null ? null : obj("name", t.name(), "logo_url", base + t.logo());
    }

    private JSONObject userJson(User u) {
        return obj("id", u.id, "username", u.username, "email", u.email, "picture", base + userPicture(u));
    }

    private JSONObject packJson(Pack p) {
        return obj("id", p.id(), "name", p.name(), "description", p.description(),
                "iconURL", base + packIcon(p), "price", p.price());
    }

    private JSONObject kikJson(Kik k) {
        return obj("id", k.id(), "url", base + k.file(), "event_id", k.eventId(),
                "posting_time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(k.postingTime())),
                "user", userJson(users.get(k.userId())));
    }

    private JSONObject listKiks(Event e, JSONObject p) throws ApiError {
        int lastId = intParam(str(p, "last_id"), 0, "last_id");
        JSONArray a = new JSONArray();
        for (Kik k : kiks.values()) {
            if (k.eventId() == e.id() && k.id() > lastId) {
                a.put(kikJson(k));
            }
        }
        return obj("kiks", a);
    }

    private JSONObject postKik(Event e, JSONObject p, Map<String, Upload> uploads) throws ApiError {
        Upload sound = uploads.get("sound");
        if (sound == null) {
            throw new ApiError(400, "Missing sound file (multipart part \"sound\")");
        }
        User u = users.get(intParam(required(p, "user[id]"), null, "user[id]"));
        if (u == null) {
            throw new ApiError(404, "User not found");
        }
        long time = System.currentTimeMillis();
        String posted = str(p, "posting_time");
        if (posted != null && !posted.isEmpty()) {
            try {
                time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(posted).getTime();
            } catch (ParseException ex) {
                throw new ApiError(400, "Bad posting_time, expected yyyy-MM-dd HH:mm:ss: " + posted);
            }
        }
        String name = sound.filename();
        String ext = name.matches(".*\\.[A-Za-z0-9]{1,5}")
                ? name.substring(name.lastIndexOf('.') + 1).toLowerCase() : "m4a";
        int id = nextKikId++;
        Kik k = new Kik(id, e.id(), u.id, time, "/files/kiks/" + id + "." + ext);
        files.put(k.file(), sound.data());
        kiks.put(id, k);
        return obj("kik", kikJson(k));
    }

    private JSONObject deleteKik(Event e, String kikId) throws ApiError {
        Kik k = kiks.get(intParam(kikId, -1, "kik id"));
        if (k == null || k.eventId() != e.id()) {
            throw new ApiError(404, "Kik not found");
        }
        kiks.remove(k.id());
        files.remove(k.file());
        return new JSONObject();
    }

    private JSONObject signup(JSONObject p) throws ApiError {
        String username = required(p, "username");
        String email = required(p, "email");
        String password = required(p, "password");
        if (byEmail(email) != null) {
            throw new ApiError(409, "This email is already registered");
        }
        User u = addUser(nextUserId(),
                username, email, password, startingCredits);
        return obj("user", userJson(u));
    }

    private JSONObject facebookLogin(JSONObject p) throws ApiError {
        String fbId = required(p, "facebook_id");
        for (User u : users.values()) {
            if (fbId.equals(u.facebookId)) {
                return obj("user", userJson(u));
            }
        }
        String email = str(p, "email");
        email = email == null || email.isEmpty() ? null : email;
        User u = email == null ? null : byEmail(email);
        if (u == null) {
            // First use: a new account, named after the profile.
            String name = str(p, "name");
            u = addUser(nextUserId(),
                    name == null || name.isEmpty() ? "facebook" + fbId : name, email, null, startingCredits);
        }
        u.facebookId = fbId;
        return obj("user", userJson(u));
    }

    private JSONObject listSounds(String packId) throws ApiError {
        Pack pack = packs.get(intParam(packId, -1, "pack id"));
        if (pack == null) {
            throw new ApiError(404, "Sounds pack not found");
        }
        JSONArray a = new JSONArray();
        for (Sound s : pack.sounds()) {
            a.put(obj("id", s.id(), "soundURL", base + soundFile(s), "position", s.position(),
                    "name", s.name()));
        }
        return obj("sounds", a);
    }

    private JSONObject buy(User u, JSONObject p) throws ApiError {
        Pack pack = packs.get(intParam(required(p, "soundsPack[id]"), null, "soundsPack[id]"));
        if (pack == null) {
            throw new ApiError(404, "Sounds pack not found");
        }
        if (pack.price() == 0) {
            throw new ApiError(409, "This sounds pack is free");
        }
        if (u.packs.contains(pack.id())) {
            throw new ApiError(409, "You already own this sounds pack");
        }
        if (u.credits < pack.price()) {
            throw new ApiError(402, "Not enough credits: the pack costs " + pack.price()
                    + " and you have " + u.credits);
        }
        u.credits -= pack.price();
        u.packs.add(pack.id());
        return obj("soundsPack", packJson(pack));
    }

    // ---- Generated files ----

    /** A 0.3 s mono 16-bit 8 kHz WAV tone, about 5 KB. */
    private static byte[] wav(double freq) {
        int rate = 8000;
        int n = rate * 3 / 10;
        ByteBuffer b = ByteBuffer.allocate(44 + 2 * n).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + 2 * n)
                .put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(rate).putInt(rate * 2)
                .putShort((short) 2).putShort((short) 16)
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(2 * n);
        for (int i = 0; i < n; i++) {
            double fade = Math.min(1.0, Math.min(i, n - i) / 400.0);
            b.putShort((short) (Math.sin(2 * Math.PI * freq * i / rate) * 9000 * fade));
        }
        return b.array();
    }

    /** A 48x48 PNG of one colour, encoded by hand (no java.awt). */
    private static byte[] png(int rgb) {
        int size = 48;
        try {
            ByteArrayOutputStream pixels = new ByteArrayOutputStream();
            try (DeflaterOutputStream z = new DeflaterOutputStream(pixels)) {
                for (int y = 0; y < size; y++) {
                    z.write(0);
                    for (int x = 0; x < size; x++) {
                        z.write(new byte[] {(byte) (rgb >> 16), (byte) (rgb >> 8), (byte) rgb});
                    }
                }
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
            ByteBuffer header = ByteBuffer.allocate(13).putInt(size).putInt(size)
                    .put(new byte[] {8, 2, 0, 0, 0});
            chunk(out, "IHDR", header.array());
            chunk(out, "IDAT", pixels.toByteArray());
            chunk(out, "IEND", new byte[0]);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        DataOutputStream d = new DataOutputStream(out);
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        d.writeInt(data.length);
        d.write(t);
        d.write(data);
        d.writeInt((int) crc.getValue());
    }
}
