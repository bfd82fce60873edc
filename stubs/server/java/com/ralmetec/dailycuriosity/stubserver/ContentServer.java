// Stand-in for the app's content server (not served here): one small HTTP server on the JDK's
// com.sun.net.httpserver plus gson that answers every CuriosityClient endpoint (auth, api v2, api v3)
// and the analytics event intake, from made-up content in stubs/server/data/content.json and
// in-memory state (accounts, cookie sessions, likes, follows, subscriptions, events).
package com.ralmetec.dailycuriosity.stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

/**
 * The content server stand-in. {@link #start(int)} runs it in-process (port 0 picks a free port);
 * {@link #main(String[])} runs it from the command line. All paths are served on one port: the
 * prefixes /api_v3, /api_v2 (but not /api_v2/auth), /api and /events are stripped before routing,
 * so the app's base URLs may point at the root or at those prefixes.
 */
public final class ContentServer {

    /** System property naming the data file; default {@value #DEFAULT_DATA} (relative to the working directory). */
    public static final String DATA_PROPERTY = "contentserver.data";
    /**
     * The path is read through Paths.get, so a relative value resolves against the process's
     * working directory. The file must hold a JSON object whose arrays the constructor indexes.
     */
    public static final String DEFAULT_DATA = "stubs/server/data/content.json";

    /**
     * The Req constructor only takes a cookie of this name whose value is a key of sessions, and
     * logout expires the cookie under the same name.
     */
    private static final String COOKIE = "dc_session";
    /** Accounts with an e-mail address at this domain are admins (the older digest screens offer them a date picker). */
    public static final String STAFF_DOMAIN = "staff.example";
    /**
     * Formats the cookie's Expires attribute. Locale.US keeps day and month names in English on
     * any host, and callers pass a UTC time, so the literal GMT holds.
     */
    private static final DateTimeFormatter COOKIE_DATE = DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
    /**
     * Turning off HTML escaping keeps <, > and = literal in description_html and other
     * HTML-bearing strings, instead of writing them as unicode escapes.
     */
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    /**
     * Maps the network segment of /{network}/sign-in to the header that carries its token. route
     * treats a path as a social sign-in only when the segment is a key here.
     */
    private static final Map<String, String> NETWORKS = Map.of(
            "facebook", "FB-Auth-Token", "twitter", "TW-Auth-Token", "google", "Google-Auth-Token");
    /**
     * pushSubscribe creates or re-enables these kinds for a token, in this order; a requested
     * sub_type outside them is appended after them.
     */
    private static final List<String> PUSH_TYPES = List.of("content", "featured", "following");
    /**
     * A loose shape check: one @, no whitespace, and a dot after the @. Callers use matches(), so
     * the whole string must fit.
     */
    private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    /**
     * Usernames are 3 to 30 ASCII letters, digits, dots, underscores or dashes. register checks
     * this only when a username was sent.
     */
    private static final Pattern USERNAME = Pattern.compile("[A-Za-z0-9._-]{3,30}");

    /**
     * Each row is kind, type, then one or more size names. images() turns a row into URLs under
     * kind.types.type.urls, and rows sharing a kind, like the two meme rows, merge into one kind
     * object.
     */
    private static final String[][] CONTENT_IMAGES = {
            {"thumbnail", "standard", "750x450", "640x384", "333x200", "150x90"},
            {"hero", "standard", "750x", "400x"},
            {"meme", "standard", "750x750", "400x400"},
            {"meme", "background", "1000x1000", "750x750", "400x400", "150x150"},
            {"square", "standard", "1000x1000", "750x750", "400x400", "150x150"},
            {"app", "standard", "750x1058", "375x529"},
            {"landscape", "standard", "800x450", "400x225"},
            {"portrait", "standard", "600x710", "300x355"}};
    private static final String[][] TAG_IMAGES = {
            {"thumbnail", "square", "1000x1000", "600x600", "300x300"},
            {"thumbnail", "standard", "750x450", "640x384", "333x200", "150x90"}};
    private static final String[][] GRAPHIC_IMAGES = {
            {"landscape", "standard", "800x450", "400x225"}, {"portrait", "standard", "600x710", "300x355"}};
    /**
     * The empty size name in the square row still gets a URL, because images() maps an empty name
     * to a 150x150 image.
     */
    private static final String[][] AVATAR_IMAGES = {
            {"avatar", "standard", "150x150"}, {"avatar", "square", "150x150", ""}};
    /**
     * Sizes with no width, such as x40, make image() derive the width as three times the height,
     * so x40 is drawn 120x40.
     */
    private static final String[][] LOGO_IMAGES = {
            {"logo", "rec", "x40", "x80"}, {"logo", "on_light_bg", "x40", "x80"}, {"logo", "on_dark_bg", "x40", "x80"}};

    // ---- content (read-only after load) ----
    private final Map<String, JsonObject> contents = new LinkedHashMap<>();   // id -> topic/video source
    /**
     * A content's id, a9_id and slug all map to its id, so resolveContent accepts any of them. A
     * later content with the same key replaces the earlier entry.
     */
    private final Map<String, String> contentKeys = new HashMap<>();          // id, a9_id, slug -> id
    private final Map<String, JsonObject> tags = new LinkedHashMap<>();       // id -> tag source
    /**
     * A tag's id, a9_id and name all map to its id, so resolveTag accepts any of them; later
     * duplicates win.
     */
    private final Map<String, String> tagKeys = new HashMap<>();              // id, a9_id, name -> id
    /**
     * Keyed by the entry's day field, a day offset from the request's today: 0 is today, -1
     * yesterday. The digest endpoints never serve a positive key.
     */
    private final Map<Integer, JsonObject> digests = new HashMap<>();         // day offset -> digest
    /**
     * Daily feed sources by day offset. dayItems reuses them in a cycle for days older than the
     * data holds.
     */
    private final Map<Integer, JsonObject> daily = new HashMap<>();           // day offset -> daily feed
    /**
     * Arrays absent from the data file become empty JsonArrays through arr. quote() is therefore
     * only called after checking that quotes is not empty.
     */
    private final JsonArray discover, quotes, searchTerms;
    /**
     * Added as the provider of every video's JSON; it is an empty object when the data has none.
     */
    private final JsonObject provider;

    // ---- state (guarded by this) ----
    private final Map<String, User> users = new LinkedHashMap<>();
    /**
     * Maps a session token (the cookie value) to its session. Only logout removes entries, so a
     * token stays valid until then or until the server stops.
     */
    private final Map<String, Session> sessions = new HashMap<>();
    /**
     * Links a social sign-in, written network:key, to the id of the account it signs into.
     */
    private final Map<String, String> socialLinks = new HashMap<>();                   // network:key -> user id
    /**
     * Per user, liked content id to the epoch milliseconds of the first like. Insertion order is
     * kept, and the times drive most-recent-first lists and the trending window.
     */
    private final Map<String, LinkedHashMap<String, Long>> likes = new HashMap<>();   // user -> content -> time
    private final Map<String, LinkedHashMap<String, Long>> follows = new HashMap<>(); // user -> tag -> time
    /**
     * Counts full-content fetches per content id, made by contentByKey only; content() reports the
     * count as analytics.internal.visited.
     */
    private final Map<String, Integer> visits = new HashMap<>();
    /**
     * Push subscription objects per user id. Entries are never removed, only marked deleted or set
     * enabled false.
     */
    private final Map<String, List<JsonObject>> pushSubs = new HashMap<>();
    private final Map<String, List<JsonObject>> emailSubs = new HashMap<>();
    private final List<String> outbox = new ArrayList<>();
    /**
     * Every event_id ever accepted. A repeated id is received again but not counted twice.
     */
    private final Set<String> eventIds = new HashSet<>();
    private final List<JsonObject> errorReports = new ArrayList<>();
    /**
     * PNG bytes keyed by colour and scaled size, so each distinct image is drawn once for the
     * server's lifetime.
     */
    private final Map<String, byte[]> pngCache = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    /**
     * idCounter feeds both generated a9 ids and subscription ids, so every increment gives a
     * number not used by either before.
     */
    private int eventCount, receiptCount, idCounter;

    private final HttpServer http;
    /**
     * Eight daemon worker threads, which do not keep the JVM alive. handle still serialises all
     * parsing and routing under the server's lock.
     */
    private final ExecutorService executor;

    /**
     * An account. email is kept lower-cased; passwordHash is null for anonymous and social-only
     * accounts; tier is registered or non-registered; created is in epoch seconds.
     */
    static final class User {
        String id, a9, email, username, fullName, salt, passwordHash, tier;
        long created;
    }

    /**
     * A cookie session. userId is null for a session opened by a social sign-in that has no
     * account yet.
     */
    static final class Session {
        String userId;
        final Set<String> pendingSocial = new HashSet<>(); // "network:key" sign-ins waiting for an account
    }

    /** Starts a server on localhost; port 0 picks any free port. */
    public static ContentServer start(int port) {
        // The data file is read first, then the constructor binds and starts the listener, so a
        // returned server already answers requests. An unreadable file surfaces as
        // UncheckedIOException.
        try {
            return new ContentServer(port, loadData());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static void main(String[] args) {
        // The optional first argument is the port. A non-numeric value throws
        // NumberFormatException before anything starts.
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        ContentServer server = start(port);
        System.out.println("Content server stand-in on " + server.getBaseUrl() + "/ (Ctrl-C stops it)");
    }

    public int getPort() {
        // With port 0 this reports the port the system actually assigned, read from the bound
        // address.
        return http.getAddress().getPort();
    }

    public String getBaseUrl() {
        // Always names localhost. Responses built during a request use Req.base from the Host
        // header instead.
        return "http://localhost:" + getPort();
    }

    public void stop() {
        // A zero delay closes the listener without waiting for exchanges in progress; shutdownNow
        // then interrupts the worker threads.
        http.stop(0);
        executor.shutdownNow();
    }

    /** Accepted analytics events so far. */
    public synchronized int getEventCount() {
        // These getters lock the same monitor as handle, so they see counts that match fully
        // completed requests.
        return eventCount;
    }

    /** Analytics delivery-failure reports received so far. */
    public synchronized int getErrorReportCount() {
        return errorReports.size();
    }

    /** Purchase receipts received (all refused). */
    public synchronized int getReceiptCount() {
        return receiptCount;
    }

    /** Password-reset mails "sent", one line each: "to address". */
    public synchronized List<String> getOutbox() {
        // Returns a copy, so a caller can iterate it while requests keep adding mail lines.
        return new ArrayList<>(outbox);
    }

    private static JsonObject loadData() throws IOException {
        // The system property, when set, overrides the default path.
        Path path = Paths.get(System.getProperty(DATA_PROPERTY, DEFAULT_DATA));
        // The whole file is decoded as UTF-8. A top-level value that is not an object makes
        // getAsJsonObject throw IllegalStateException.
        return new JsonParser().parse(new String(Files.readAllBytes(path), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    private ContentServer(int port, JsonObject data) throws IOException {
        // Each tag is stored under its id and indexed under its id, a9_id and name, so any of the
        // three resolves later.
        for (JsonElement e : arr(data, "tags")) {
            JsonObject t = e.getAsJsonObject();
            tags.put(str(t, "id"), t);
            for (String k : new String[]{"id", "a9_id", "name"}) tagKeys.put(str(t, k), str(t, "id"));
        }
        // Topics come from the topics array and videos from videos. Each source object is stamped
        // with content_type here, and every later type filter reads that field.
        for (String type : new String[]{"topic", "video"}) {
            for (JsonElement e : arr(data, type + "s")) {
                JsonObject c = e.getAsJsonObject();
                c.addProperty("content_type", type);
                contents.put(str(c, "id"), c);
                for (String k : new String[]{"id", "a9_id", "slug"}) contentKeys.put(str(c, k), str(c, "id"));
            }
        }
        // A second entry with the same day replaces the first.
        for (JsonElement e : arr(data, "digests")) digests.put(e.getAsJsonObject().get("day").getAsInt(), e.getAsJsonObject());
        for (JsonElement e : arr(data, "daily")) daily.put(e.getAsJsonObject().get("day").getAsInt(), e.getAsJsonObject());
        discover = arr(data, "discover");
        quotes = arr(data, "quotes");
        searchTerms = arr(data, "search_terms");
        provider = data.has("provider") ? data.getAsJsonObject("provider") : new JsonObject();

        // Bound to the loopback address only, so only the same machine can connect. A backlog of 0
        // leaves the queue length to the system default.
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        executor = Executors.newFixedThreadPool(8, r -> {
            Thread t = new Thread(r, "content-server");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(executor);
        // A single root context sends every path to handle, which does its own routing.
        http.createContext("/", this::handle);
        http.start();
    }

    // =============================================================================================
    // HTTP plumbing
    // =============================================================================================

    /** One request: method, normalised path, query/form values, JSON body, session, base URL. */
    final class Req {
        final HttpExchange ex;
        /**
         * path has the API prefixes stripped. base is the scheme and host the client used, so URLs
         * written into responses point back at whatever address reached the server.
         */
        final String method, path, base;
        /**
         * query comes from the URL. form is filled only for form-encoded bodies, and json holds
         * any other non-blank body that parses, else null.
         */
        final Map<String, String> query, form = new HashMap<>();
        JsonElement json;
        String sessionToken;
        Session session;
        /**
         * Set-Cookie values collected during routing. handle writes them even when a handler
         * threw, as long as this Req was built.
         */
        final List<String> setCookies = new ArrayList<>();

        Req(HttpExchange ex) throws IOException {
            this.ex = ex;
            // Upper-cased, so route can compare with GET, POST and DELETE whatever case the client
            // sent.
            method = ex.getRequestMethod().toUpperCase(Locale.ROOT);
            path = normalize(ex.getRequestURI().getPath());
            // getRawQuery keeps percent-escapes, so parseForm splits on & and = before decoding.
            // An encoded & or = inside a value therefore stays part of that value.
            query = parseForm(ex.getRequestURI().getRawQuery());
            String host = ex.getRequestHeaders().getFirst("Host");
            // Without a Host header, base falls back to localhost and the bound port.
            base = "http://" + (host != null ? host : "localhost:" + getPort());
            byte[] body = ex.getRequestBody().readAllBytes();
            // String.valueOf turns an absent header into the text "null", so contains() can run
            // without a null check.
            String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
            String text = new String(body, StandardCharsets.UTF_8);
            if (type.contains("x-www-form-urlencoded")) {
                form.putAll(parseForm(text));
            } else if (!text.isBlank()) {
                try {
                    json = new JsonParser().parse(text);
                } catch (RuntimeException e) {
                    json = null;
                }
            }
            // java.net.CookieManager may send RFC 2965 headers: $Version="1", name="value";$Path="/"
            List<String> cookies = ex.getRequestHeaders().get("Cookie");
            if (cookies != null) {
                for (String line : cookies) {
                    // Splits on both ; and , because RFC 2965 headers may separate cookies with
                    // commas, then strips quotes. $Version and $Path parts never equal COOKIE.
                    // Only a token found in sessions is taken, and with several the last valid one
                    // wins.
                    for (String part : line.split("[;,]")) {
                        String[] kv = part.trim().split("=", 2);
                        String value = kv.length == 2 ? kv[1].replace("\"", "").trim() : "";
                        if (kv[0].trim().equals(COOKIE) && sessions.containsKey(value)) {
                            sessionToken = value;
                            session = sessions.get(value);
                        }
                    }
                }
            }
        }

        String q(String key) {
            return query.get(key);
        }

        /**
         * Any absent or non-integer value, including an empty one, gives the default, because
         * NullPointerException and NumberFormatException are both RuntimeExceptions.
         */
        int qi(String key, int def) {
            try {
                return Integer.parseInt(query.get(key).trim());
            } catch (RuntimeException e) {
                return def;
            }
        }

        String f(String key) {
            String v = form.get(key);
            // Blank form values count as absent and the rest are trimmed, so a password of only
            // spaces reads as no password.
            return v == null || v.isBlank() ? null : v.trim();
        }

        String header(String name) {
            return ex.getRequestHeaders().getFirst(name);
        }

        JsonObject body() {
            // Never null: an absent, unparsable or non-object body gives a fresh empty object, so
            // callers can read fields with str and arr directly.
            return json != null && json.isJsonObject() ? json.getAsJsonObject() : new JsonObject();
        }

        User user() {
            // A session whose userId names no user also gives null.
            return session != null && session.userId != null ? users.get(session.userId) : null;
        }

        Session newSession(String userId) {
            Session s = new Session();
            s.userId = userId;
            // 16 random bytes, written as 32 hex digits.
            sessionToken = hex(16);
            sessions.put(sessionToken, s);
            session = s;
            // Expires, not Max-Age: java.net.HttpCookie reads Max-Age as an RFC 2965 cookie.
            setCookies.add(COOKIE + "=" + sessionToken + "; Path=/; Expires=" + COOKIE_DATE.format(
                    Instant.now().plus(30, ChronoUnit.DAYS).atZone(ZoneOffset.UTC)) + "; HttpOnly");
            return s;
        }

        /** The session for a signed-in user: an existing session is switched over, else a new one. */
        void signIn(User u) {
            // Reusing the session keeps the cookie the client already holds, so no new Set-Cookie
            // is sent. Clearing pendingSocial stops a later merge or social registration from
            // linking the old tokens to this user.
            if (session != null) {
                session.userId = u.id;
                session.pendingSocial.clear();
            } else {
                newSession(u.id);
            }
        }

        LocalDate today() {
            try {
                // The header is read as a UTC offset in seconds; -18000 gives UTC-5. An absent,
                // non-numeric or out-of-range value falls back to the server's default zone. Every
                // day offset in the data is measured from this date.
                return LocalDate.now(ZoneOffset.ofTotalSeconds(Integer.parseInt(header("X-Curiosity-User-Tz").trim())));
            } catch (RuntimeException e) {
                return LocalDate.now();
            }
        }
    }

    static final class Res {
        final int status;
        final byte[] body;
        final String type;

        Res(int status, byte[] body, String type) {
            this.status = status;
            this.body = body;
            this.type = type;
        }
    }

    /**
     * Parsing and routing run under the server's lock, so each request reads and changes the
     * shared maps alone. The response is written after the lock is released.
     */
    private void handle(HttpExchange ex) throws IOException {
        Res res;
        Req req = null;
        try {
            synchronized (this) {
                req = new Req(ex);
                res = route(req);
            }
        } catch (RuntimeException e) {
            res = error(500, "Server error: " + e);
        }
        // req is null only when the Req constructor threw, and then no cookies were collected.
        if (req != null) {
            for (String c : req.setCookies) ex.getResponseHeaders().add("Set-Cookie", c);
        }
        ex.getResponseHeaders().set("Content-Type", res.type);
        // A length of -1 tells HttpServer there is no body at all. A length of 0 would instead
        // mean a chunked body of unknown length.
        ex.sendResponseHeaders(res.status, res.body.length == 0 ? -1 : res.body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(res.body);
        }
    }

    /**
     * Strips known prefixes repeatedly, then one trailing slash. /api_v3/api/feeds/discover/
     * becomes /api/feeds/discover/, then /feeds/discover/, then /feeds/discover. /api_v2/auth/
     * followed by more path is left whole because the auth routes match on it.
     */
    static String normalize(String p) {
        if (p == null || p.isEmpty()) p = "/";
        boolean again = true;
        while (again) {
            again = false;
            for (String pre : new String[]{"/api_v3", "/api_v2", "/api", "/events"}) {
                // Testing pre plus "/" rather than pre alone stops /api from matching the start of
                // /api_v3. The exception covers only /api_v2/auth/ with something after it; a bare
                // /api_v2/auth is still stripped to /auth.
                if ((p.startsWith(pre + "/") || p.equals(pre)) && !p.startsWith("/api_v2/auth/")) {
                    p = p.length() == pre.length() ? "/" : p.substring(pre.length());
                    again = true;
                    break;
                }
            }
        }
        // Removes a single trailing slash, but never turns the root into an empty path.
        return p.length() > 1 && p.endsWith("/") ? p.substring(0, p.length() - 1) : p;
    }

    /** Matches a path against a pattern with "{}" segments; returns the captured segments or null. */
    static String[] match(String path, String pattern) {
        // A limit of -1 keeps empty segments, so path and pattern must have the same number of
        // slashes. /likes/topic/abc against /likes/{}/{} gives [topic, abc], while /likes/topic
        // does not match it.
        String[] p = path.split("/", -1), q = pattern.split("/", -1);
        if (p.length != q.length) return null;
        List<String> out = new ArrayList<>();
        for (int i = 0; i < p.length; i++) {
            if (q[i].equals("{}")) {
                // A placeholder never matches an empty segment.
                if (p[i].isEmpty()) return null;
                out.add(p[i]);
            } else if (!q[i].equals(p[i])) {
                return null;
            }
        }
        return out.toArray(new String[0]);
    }

    /**
     * A pair without = maps to an empty string, a repeated key keeps its last value, and + decodes
     * to a space. A malformed percent escape throws IllegalArgumentException, which handle turns
     * into a 500.
     */
    static Map<String, String> parseForm(String raw) {
        Map<String, String> out = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) return out;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            String[] kv = pair.split("=", 2);
            out.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return out;
    }

    static Res json(int status, JsonElement body) {
        return new Res(status, GSON.toJson(body).getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
    }

    /** The older client's digest: the day's digest topics as memes. */
    private Res digestMemes(Req r, String date) {
        // Day offset of the requested date from the client's today. An unparsable date throws
        // DateTimeParseException here, which handle answers with a 500.
        int day = (int) ChronoUnit.DAYS.between(r.today(), LocalDate.parse(date));
        // Future dates never get a digest, even when the data holds a positive day.
        JsonObject src = day <= 0 ? digests.get(day) : null;
        if (src == null) return error(404, "No digest for " + date + ".");
        JsonArray memes = new JsonArray();
        for (JsonElement s : arr(src, "topics")) {
            // Digest topics may be listed by any content key; entries that resolve to no topic are
            // skipped.
            JsonObject c = contents.get(resolveContent(s.getAsString(), "topic"));
            if (c == null) continue;
            // The app and meme images share one 400x400 solid-colour PNG URL served by image().
            String img = r.base + "/images/" + str(c, "color").replace("#", "") + "/400x400.png";
            // duration starts at 125. The first video module that resolves replaces it with that
            // video's rounded duration.
            JsonObject m = obj("id", str(c, "id"), "slug", str(c, "slug"), "title", str(c, "title"),
                    "description", str(c, "subtitle"), "call_to_action", str(c, "title"), "content_name", str(c, "title"),
                    "provider", "Curiosity Studio", "link", r.base + "/topics/" + str(c, "slug"),
                    "app_image", img, "meme_image", img, "duration", 125);
            if (c.has("references")) m.add("references", c.get("references"));
            // the meme's video and its key facts: the topic's first video module, if it has one
            for (JsonElement e : arr(c, "modules")) {
                JsonObject v = contents.get(resolveContent(str(e.getAsJsonObject(), "video"), "video"));
                if (v == null) continue;
                // Video durations are stored as strings of seconds, so 61.6 becomes 62.
                m.addProperty("duration", (int) Math.round(Double.parseDouble(str(v, "duration"))));
                m.add("facts", arr(v, "facts"));
                m.addProperty("source_url", r.base + "/videos/" + str(v, "slug"));
                m.addProperty("source_type", str(v, "media_type"));
                break;
            }
            // its wiki articles: the subjects it is tagged with
            JsonArray wiki = new JsonArray();
            for (JsonElement t : arr(c, "tags")) {
                JsonObject tag = tags.get(resolveTag(t.getAsString()));
                // Only tags in the subject namespace become wiki articles. Their HTML description,
                // with tags stripped, is the summary.
                if (tag != null && "subject".equals(str(tag, "namespace"))) wiki.add(obj("name", str(tag, "label"),
                        "summary", str(tag, "description_html").replaceAll("<[^>]*>", ""), "url", r.base + "/subjects/" + str(tag, "name")));
            }
            m.add("wiki_articles", wiki);
            memes.add(m);
        }
        return ok(obj("memes", memes));
    }

    static Res ok(JsonElement body) {
        return json(200, body);
    }

    static Res error(int status, String message) {
        return json(status, obj("success", false, "message", message));
    }

    /** {"success":false,"message":msg,"error":{field:[msg]}} — the form the sign-up screens read. */
    static Res fieldError(int status, String field, String message) {
        JsonArray list = new JsonArray();
        list.add(message);
        return json(status, obj("success", false, "message", message, "error", obj(field, list)));
    }

    static Res authOk(String message) {
        return ok(obj("success", true, "message", message));
    }

    // =============================================================================================
    // Routing
    // =============================================================================================

    private Res route(Req r) {
        String p = r.path, m = r.method;
        boolean get = m.equals("GET"), post = m.equals("POST"), delete = m.equals("DELETE");
        // a holds the segments captured by the most recent successful match. Each test reassigns
        // it, so it is read only right after its own match.
        String[] a;

        // Images and stats come before everything else and need no session.
        if ((a = match(p, "/images/{}/{}")) != null && get) return image(a[0], a[1]);
        if (p.equals("/__stats") && get) return stats();

        // ---- auth (AuthService) ----
        if ((a = match(p, "/api_v2/auth/{}")) != null) {
            // The switch keys on segment and method together, so a known segment called with the
            // wrong method also gives 404.
            switch (a[0] + " " + m) {
                case "login POST": return login(r);
                case "logout GET": return logout(r);
                case "user GET": return currentUser(r);
                case "register POST": return register(r);
                case "merge POST": return merge(r);
                case "nonreg POST": return nonreg(r);
                case "forgot-password POST": return forgotPassword(r);
                default: return notFound(r);
            }
        }
        // Reached only for the three known networks. Any other method on such a path falls through
        // to the remaining routes.
        if ((a = match(p, "/{}/sign-in")) != null && NETWORKS.containsKey(a[0])) {
            if (get) return socialSignIn(r, a[0]);
            if (post) return socialRegister(r, a[0]);
        }

        // ---- analytics event intake (AppConfig.getEventsUrl()) ----
        if (p.equals("/v2/track") && post) return track(r);
        if (p.equals("/v1/track/stats/errors") && post) return trackErrors(r);

        // ---- api v2 ----
        if (p.equals("/subscriptions/3.12/email/subscribe") && post) return emailSubscribe(r);
        if (p.equals("/subscriptions/push/subscribe") && post) return pushSubscribe(r);
        if (p.equals("/subscriptions/list") && get) return pushList(r);
        // POST turns the subscription on and DELETE turns it off.
        if ((a = match(p, "/subscriptions/byid/{}")) != null && (post || delete)) return pushOpt(r, a[0], post);
        if ((a = match(p, "/paths/video/{}")) != null && get) return videoPath(r, a[0]);
        if ((a = match(p, "/trending/{}/{}")) != null && get) return trending(r, a[0], a[1]);

        // ---- api v3: tags ----
        if ((a = match(p, "/tags/namespaces/{}")) != null && get) return tagList(r, a[0]);
        if ((a = match(p, "/tags/namespaces/{}/{}")) != null && get) return tagByName(r, a[0], a[1]);
        if ((a = match(p, "/tags/namespaces/{}/{}/content/{}")) != null && get) return contentByTagName(r, a[0], a[1], a[2]);

        // ---- api v3: feeds ----
        if (p.equals("/feeds/tags/search/subject") && get) return subjectsFeed(r);
        // Must come before /feeds/search/{}, which would otherwise search for the type "terms".
        if (p.equals("/feeds/search/terms") && get) return searchTermsList(r);
        if ((a = match(p, "/feeds/search/{}")) != null && get) return search(r, a[0]);
        if ((a = match(p, "/feeds/tags/{}/content/{}")) != null && get) return tagContentFeed(r, a[0], a[1]);
        if ((a = match(p, "/feeds/tags/{}/tags/related")) != null && get) return relatedTagsFeed(r, a[0]);
        if ((a = match(p, "/feeds/tags/{}/{}")) != null && get) return tagFeed(r, a[0], a[1]);
        if ((a = match(p, "/feeds/daily/{}")) != null && get) return dailyFeed(r, a[0]);
        if (p.equals("/feeds/discover") && get) return discoverFeed(r);
        if ((a = match(p, "/feeds/groups/{}")) != null && get) return groupFeed(r, a[0]);
        if ((a = match(p, "/feeds/profile/{}/actions/followed/tag/{}")) != null && get) return followedFeed(r, a[0], a[1]);
        if ((a = match(p, "/feeds/profile/{}/actions/liked/content/{}")) != null && get) return likedFeed(r, a[0], a[1]);

        // ---- legacy api: a day's digest as memes ----
        if ((a = match(p, "/digests/{}/memes")) != null && get) return digestMemes(r, a[0]);

        // ---- api v3: content ----
        if ((a = match(p, "/content/types/{}/{}")) != null && get) {
            // digest is a content type only on this path; every other type goes through
            // contentByKey.
            if (a[0].equals("digest")) return digest(r, a[1]);
            return contentByKey(r, a[0], a[1]);
        }
        if ((a = match(p, "/content/{}")) != null && get) return contentById(r, a[0]);
        if ((a = match(p, "/users/{}/content/likes/{}")) != null && get) return userLikes(r, a[0], a[1]);
        if ((a = match(p, "/users/{}/content/likes/{}/count")) != null && get) return userLikesCount(r, a[0], a[1]);

        // ---- api v3: actions ----
        if ((a = match(p, "/likes/{}")) != null && get) return likeCounts(r, a[0]);
        if ((a = match(p, "/likes/{}/{}")) != null && (post || delete)) return like(r, a[0], a[1], post);
        if (p.equals("/actions/followed/tag") && get) return followCounts(r);
        if ((a = match(p, "/actions/followed/tag/{}")) != null && (post || delete)) return follow(r, a[0], post);
        if (p.equals("/paid_subscriptions/verify_receipt/android") && post) return verifyReceipt(r);

        // ---- web pages the app opens (terms, settings, content links, embeds) ----
        if (get) {
            Res page = webPage(r);
            if (page != null) return page;
        }
        return notFound(r);
    }

    private static Res notFound(Req r) {
        return error(404, "Not found: " + r.method + " " + r.path);
    }

    // =============================================================================================
    // Accounts and sessions
    // =============================================================================================

    private User findUser(String key) {
        if (key == null || key.isBlank()) return null;
        // Ids and a9 ids are compared as given; emails and usernames are compared
        // case-insensitively after trimming. The first user in creation order that matches wins.
        String k = key.trim().toLowerCase(Locale.ROOT);
        for (User u : users.values()) {
            if (u.id.equals(key) || key.equals(u.a9) || k.equals(u.email) || k.equals(lower(u.username))) return u;
        }
        return null;
    }

    /** The user named by the user_id query value, else the session's user. */
    private User userParam(Req r) {
        // A user_id that names nobody gives null rather than falling back to the session. This
        // lets like and follow tell an unknown user (404) apart from no sign-in (401).
        String id = r.q("user_id");
        return id != null && !id.isBlank() ? findUser(id) : r.user();
    }

    private JsonObject userJson(User u) {
        // admin is derived from the e-mail domain, and __created__ is epoch seconds sent as a
        // string.
        return obj("_id", u.id, "a9_id", u.a9, "email", u.email, "username", u.username,
                "full_name", u.fullName, "admin", u.email != null && u.email.endsWith("@" + STAFF_DOMAIN), "__created__", String.valueOf(u.created),
                "minimum_android_app_version", "1.0.0", "paid_features", obj("ad_free", false),
                "tier", u.tier, "ad_free", false);
    }

    private User newUser(String email, String username, String password, String tier, String a9) {
        User u = new User();
        u.id = hex(12);
        // A supplied a9 id is kept only when no user already answers to it. Otherwise one is built
        // from the shared counter: the first gives 3000000000000000000 + 7919 =
        // 3000000000000007919.
        u.a9 = a9 != null && findUser(a9) == null ? a9 : String.valueOf(3000000000000000000L + (++idCounter) * 7919L);
        u.email = email == null ? null : email.toLowerCase(Locale.ROOT);
        u.username = username;
        u.fullName = username;
        u.tier = tier;
        u.created = Instant.now().getEpochSecond();
        // A null password still gets a fresh salt but leaves the hash null, so checkPassword
        // refuses every password.
        setPassword(u, password);
        users.put(u.id, u);
        return u;
    }

    private void setPassword(User u, String password) {
        u.salt = hex(8);
        // The stored hash is SHA-256 of the salt followed by the password, as lower-case hex.
        u.passwordHash = password == null ? null : sha256(u.salt + password);
    }

    private static boolean checkPassword(User u, String password) {
        return u.passwordHash != null && password != null && u.passwordHash.equals(sha256(u.salt + password));
    }

    private String freeUsername(String wanted, String email) {
        // Starts from the wanted name, else the e-mail's local part without characters other than
        // letters, digits, dot, dash and underscore, else reader. A base under 3 characters gets
        // reader appended, so jo becomes joreader.
        String base = wanted != null ? wanted : email == null ? "reader" : email.substring(0, email.indexOf('@')).replaceAll("[^A-Za-z0-9._-]", "");
        if (base.length() < 3) base = base + "reader";
        String name = base;
        // Counts up from 2 until no user answers to the name: with ann and ann2 taken, ann3 is
        // returned. findUser also matches ids and e-mails, so such names are skipped as well.
        for (int i = 2; findUser(name) != null; i++) name = base + i;
        return name;
    }

    /** The app sends username/email in either order (register and merge), so the one with '@' is the email. */
    private static String[] emailAndUsername(Req r) {
        String a = r.f("email"), b = r.f("username");
        if ((a == null || !a.contains("@")) && b != null && b.contains("@")) return new String[]{b, a};
        return new String[]{a, b};
    }

    private Res login(Req r) {
        String login = r.f("login"), password = r.f("password");
        if (login == null) return fieldError(400, "login", "Please enter your email address or username.");
        if (password == null) return fieldError(400, "password", "Please enter your password.");
        User u = findUser(login);
        // An unknown login and a wrong password get the same message.
        if (u == null || !checkPassword(u, password)) {
            return error(400, "The email or password you entered is incorrect.");
        }
        r.signIn(u);
        return authOk("Signed in as " + u.username + ".");
    }

    private Res logout(Req r) {
        if (r.sessionToken != null) sessions.remove(r.sessionToken);
        // The expired cookie is sent whether or not a session was found, so the client drops it
        // either way.
        r.setCookies.add(COOKIE + "=; Path=/; Expires=Thu, 01 Jan 1970 00:00:00 GMT");
        return authOk("Signed out.");
    }

    private Res currentUser(Req r) {
        User u = r.user();
        if (u == null) return error(401, "Not signed in.");
        return ok(obj("result", userJson(u)));
    }

    private Res register(Req r) {
        String[] eu = emailAndUsername(r);
        String email = eu[0], username = eu[1], password = r.f("password");
        if (email == null) return fieldError(400, "email", "Please enter your email address.");
        if (!EMAIL.matcher(email).matches()) return fieldError(400, "email", "Please enter a valid email address.");
        // findUser also matches usernames, so an e-mail equal to an existing username is refused
        // too.
        if (findUser(email) != null) return fieldError(400, "email", "This email address is already registered.");
        if (username != null && !USERNAME.matcher(username).matches()) {
            return fieldError(400, "username", "Usernames are 3 to 30 letters, digits, dots, dashes or underscores.");
        }
        if (username != null && findUser(username) != null) return fieldError(400, "username", "This username is already taken.");
        if (password == null || password.length() < 6) return fieldError(400, "password", "Passwords need at least 6 characters.");
        User current = r.user();
        User u;
        // Only an anonymous account is upgraded in place, keeping its user id, so subscriptions
        // keyed by that id stay with it. A registered user who registers again gets a separate new
        // account, and the session switches to it.
        if (current != null && "non-registered".equals(current.tier)) {
            // An anonymous reader who registers keeps their likes and follows.
            u = current;
            u.email = email.toLowerCase(Locale.ROOT);
            u.username = u.fullName = freeUsername(username, email);
            u.tier = "registered";
            setPassword(u, password);
        } else {
            u = newUser(email, freeUsername(username, email), password, "registered", null);
        }
        r.signIn(u);
        return authOk("Welcome, " + u.username + "! Your account is ready.");
    }

    private Res nonreg(Req r) {
        String id = r.f("user_id");
        User u = findUser(id);
        // The anonymous account is reused only when the sent id names an existing non-registered
        // user. Otherwise a new one is made, keeping the sent id as its a9 id unless another user
        // already answers to it.
        if (u == null || !"non-registered".equals(u.tier)) u = newUser(null, null, null, "non-registered", id);
        r.signIn(u);
        return authOk("Continuing without an account.");
    }

    private Res forgotPassword(Req r) {
        String email = r.f("email");
        if (email == null) return fieldError(400, "email", "Please enter your email address.");
        User u = findUser(email);
        // The account must be found by its e-mail; a username or id that findUser would also
        // accept is refused.
        if (u == null || u.email == null || !u.email.equals(email.toLowerCase(Locale.ROOT))) {
            return error(404, "We couldn't find an account with that email address.");
        }
        // No mail is sent; the line with a random code is only kept for getOutbox.
        outbox.add(u.email + ": password reset link " + hex(8));
        return authOk("We sent an email to " + u.email + " with a link to reset your password.");
    }

    private Res merge(Req r) {
        String[] eu = emailAndUsername(r);
        // The account is looked up by the e-mail when one was sent, else by the username.
        User u = findUser(eu[0] != null ? eu[0] : eu[1]);
        if (u == null) return error(404, "We couldn't find that account.");
        if (!checkPassword(u, r.f("password"))) return error(400, "The password you entered is incorrect.");
        // Every social sign-in waiting in this session is linked to the merged account before
        // signIn clears the pending list. From then on each of those tokens signs straight into
        // that account.
        if (r.session != null) for (String pending : r.session.pendingSocial) socialLinks.put(pending, u.id);
        r.signIn(u);
        return authOk("Your accounts are now merged.");
    }

    /**
     * GET /{network}/sign-in with the network's token header. A token linked to an account signs in;
     * an unknown one answers 404 (complete the sign-up) and remembers the token in the session, or
     * 409 (merge) when the token is an email address of an existing account.
     */
    private Res socialSignIn(Req r, String network) {
        String key = r.header(NETWORKS.get(network));
        if (key == null || key.isBlank()) return error(400, "Missing " + NETWORKS.get(network) + " header.");
        key = key.trim();
        // A token never linked yields a null id, and users.get(null) gives null, so the unlinked
        // case needs no separate check.
        User linked = users.get(socialLinks.get(network + ":" + key));
        if (linked != null) {
            r.signIn(linked);
            return authOk("Signed in with " + label(network) + ".");
        }
        // A caller without a session gets one with no user, so the pending token reaches the
        // follow-up POST or merge through the cookie.
        Session s = r.session != null ? r.session : r.newSession(null);
        s.pendingSocial.add(network + ":" + key);
        // Only a token shaped like an e-mail can point to an existing account; otherwise email is
        // null and findUser returns null.
        String email = key.contains("@") ? key.toLowerCase(Locale.ROOT) : null;
        User existing = findUser(email);
        if (existing != null) {
            return json(409, obj("success", false, "message", "An account with this email already exists.",
                    "email", existing.email, "username", existing.username));
        }
        return json(404, obj("success", false, "message", "No account is linked to this " + label(network) + " sign-in yet.",
                "email", email, "username", null));
    }

    /** POST /{network}/sign-in (email, uid): creates the account and links the sign-in, or 409 when the email is taken. */
    private Res socialRegister(Req r, String network) {
        String email = r.f("email"), uid = r.f("uid");
        if (email == null || !EMAIL.matcher(email).matches()) return fieldError(400, "email", "Please enter a valid email address.");
        Session s = r.session != null ? r.session : r.newSession(null);
        User u = findUser(email);
        if (u != null) {
            // The account counts as linked when this uid, or any sign-in pending in the session,
            // already belongs to it. Only then may a social sign-in claim the e-mail of an
            // existing account.
            boolean linked = uid != null && u.id.equals(socialLinks.get(network + ":" + uid));
            for (String pending : s.pendingSocial) linked |= u.id.equals(socialLinks.get(pending));
            if (!linked) {
                if (uid != null) s.pendingSocial.add(network + ":" + uid);
                return json(409, obj("success", false, "message", "An account with this email already exists.",
                        "email", u.email, "username", u.username));
            }
        } else {
            // An account created this way has no password, so login can't sign into it.
            u = newUser(email, freeUsername(null, email), null, "registered", null);
        }
        if (uid != null) socialLinks.put(network + ":" + uid, u.id);
        for (String pending : s.pendingSocial) socialLinks.put(pending, u.id);
        r.signIn(u);
        return authOk("Signed in with " + label(network) + ".");
    }

    private static String label(String network) {
        // Capitalises only the first letter: facebook becomes Facebook.
        return Character.toUpperCase(network.charAt(0)) + network.substring(1);
    }

    // =============================================================================================
    // Subscriptions (push and email)
    // =============================================================================================

    private Res emailSubscribe(Req r) {
        User u = r.user();
        if (u == null) return error(401, "Not signed in.");
        JsonObject b = r.body();
        // An e-mail in the JSON body wins over the account's own; sub_type defaults to newsletter.
        String email = str(b, "email") != null ? str(b, "email") : u.email;
        String type = str(b, "sub_type") != null ? str(b, "sub_type") : "newsletter";
        if (email == null) return fieldError(400, "email", "An email address is needed for email updates.");
        List<JsonObject> list = emailSubs.computeIfAbsent(u.id, k -> new ArrayList<>());
        JsonObject sub = null;
        // Each user holds at most one subscription per sub_type. A matching one is updated with
        // the new address and re-enabled rather than duplicated.
        for (JsonObject s : list) if (type.equals(str(s, "sub_type"))) sub = s;
        if (sub == null) {
            sub = obj("id", "esub-" + (++idCounter), "sub_type", type, "user_id", u.id, "transport", "email");
            list.add(sub);
        }
        sub.addProperty("email", email);
        sub.addProperty("enabled", true);
        JsonArray out = new JsonArray();
        list.forEach(out::add);
        return ok(obj("emailSubscription", out));
    }

    private Res pushSubscribe(Req r) {
        User u = r.user();
        if (u == null) return error(401, "Not signed in.");
        JsonObject b = r.body();
        String token = str(b, "token"), oldToken = str(b, "old_token"), type = str(b, "sub_type");
        if (token == null || token.isBlank()) return fieldError(400, "token", "A push token is required.");
        // A device token belongs to one reader: drop it from anyone else.
        for (Map.Entry<String, List<JsonObject>> e : pushSubs.entrySet()) {
            if (e.getKey().equals(u.id) || token.isEmpty()) continue;
            // Other users' subscriptions with this token are only marked deleted with the current
            // time. They stay in those users' lists.
            for (JsonObject s : e.getValue()) if (token.equals(str(s, "token"))) s.addProperty("deleted", Instant.now().toString());
        }
        List<JsonObject> list = pushSubs.computeIfAbsent(u.id, k -> new ArrayList<>());
        // Subscriptions under old_token move to the new token before matching, so a token refresh
        // keeps their ids and enabled flags.
        if (oldToken != null) for (JsonObject s : list) if (oldToken.equals(str(s, "token"))) s.addProperty("token", token);
        List<String> types = new ArrayList<>(PUSH_TYPES);
        if (type != null && !types.contains(type)) types.add(type);
        JsonArray result = new JsonArray();
        for (String t : types) {
            JsonObject sub = null;
            // Matched by token and type, so each token has its own set of kinds; the last match in
            // the list wins.
            for (JsonObject s : list) if (token.equals(str(s, "token")) && t.equals(str(s, "sub_type"))) sub = s;
            if (sub == null) {
                sub = obj("id", "sub-" + (++idCounter), "label", subLabel(t), "sub_type", t, "user_id", u.id,
                        "token", token, "transport", "push", "platform", str(b, "platform") != null ? str(b, "platform") : "android");
                list.add(sub);
            }
            // A subscription is switched on when it had been marked deleted or is the sub_type the
            // request names. An existing one the user turned off otherwise keeps its setting, and
            // a new one starts enabled.
            if (sub.has("deleted") || t.equals(type)) sub.addProperty("enabled", true);
            if (!sub.has("enabled")) sub.addProperty("enabled", true);
            sub.remove("deleted");
            result.add(sub);
        }
        return ok(obj("result", result));
    }

    private Res pushList(Req r) {
        User u = r.user();
        if (u == null) return error(401, "Not signed in.");
        return ok(subscriptions(u));
    }

    /**
     * Only the caller's own subscriptions are searched, so another user's subscription id gives
     * 404.
     */
    private Res pushOpt(Req r, String id, boolean enable) {
        User u = r.user();
        if (u == null) return error(401, "Not signed in.");
        for (JsonObject s : pushSubs.getOrDefault(u.id, List.of())) {
            if (id.equals(str(s, "id"))) {
                s.addProperty("enabled", enable);
                return ok(subscriptions(u));
            }
        }
        return error(404, "No subscription " + id + ".");
    }

    private JsonObject subscriptions(User u) {
        JsonArray list = new JsonArray();
        pushSubs.getOrDefault(u.id, List.of()).forEach(list::add);
        return obj("user_id", u.id, "subscriptions", list);
    }

    private static String subLabel(String type) {
        switch (type) {
            case "content": return "New stories";
            case "featured": return "Featured stories";
            case "following": return "Subjects you follow";
            case "daily_digest": return "Daily digest";
            default: return type;
        }
    }

    // =============================================================================================
    // Analytics intake and purchases
    // =============================================================================================

    /** POST /v2/track {"events":[...]}: all or nothing; a 400 lists one entry per event (null = fine). */
    private Res track(Req r) {
        // A body that is not a JSON object, lacks events, or has an empty array is refused as a
        // whole.
        JsonArray events = r.json != null && r.json.isJsonObject() ? arr(r.body(), "events") : null;
        if (events == null || events.size() == 0) {
            return json(400, obj("message", "Body must be {\"events\":[...]}.", "errors", obj("events", new JsonArray())));
        }
        JsonArray errors = new JsonArray();
        boolean bad = false;
        // errors runs parallel to events: JSON null for a good event, an event_id message for one
        // without an id. The client can then tell which entries were refused.
        for (JsonElement e : events) {
            JsonElement id = e.isJsonObject() ? e.getAsJsonObject().get("event_id") : null;
            if (id == null || id.isJsonNull()) {
                JsonArray msg = new JsonArray();
                msg.add("is required");
                errors.add(obj("event_id", msg));
                bad = true;
            } else {
                errors.add(JsonNull.INSTANCE);
            }
        }
        // One bad event refuses the whole batch before any id is recorded.
        if (bad) return json(400, obj("message", "Some events were rejected.", "errors", obj("events", errors)));
        int accepted = 0;
        for (JsonElement e : events) {
            // Set.add is false for an id already seen, so a resent batch counts nothing twice
            // while received still reports the full size. Ids a, b, a in one batch give accepted
            // 2, received 3.
            if (eventIds.add(e.getAsJsonObject().get("event_id").getAsString())) accepted++;
        }
        eventCount += accepted;
        return ok(obj("accepted", accepted, "received", events.size()));
    }

    private Res trackErrors(Req r) {
        // Stores whatever body was sent, or an empty object when none parsed.
        errorReports.add(r.body());
        return ok(obj("received", true));
    }

    private Res verifyReceipt(Req r) {
        // Counts the receipt, then answers 402 with ad_free false whatever the body holds.
        receiptCount++;
        return json(402, obj("success", false, "paid_features", obj("ad_free", false),
                "message", "The receipt could not be verified: no paid subscription is active for this account."));
    }

    private Res stats() {
        int likeTotal = likes.values().stream().mapToInt(Map::size).sum();
        int followTotal = follows.values().stream().mapToInt(Map::size).sum();
        return ok(obj("users", users.size(), "sessions", sessions.size(), "likes", likeTotal, "follows", followTotal,
                "events", eventCount, "error_reports", errorReports.size(), "receipts_refused", receiptCount,
                "password_mails", outbox.size()));
    }

    // =============================================================================================
    // Likes and follows
    // =============================================================================================

    private String resolveContent(String key, String type) {
        // The key is trimmed and looked up, and the id is kept only when type is null, a wildcard,
        // or the content's own type. A topic's slug asked for as a video gives null.
        String id = key == null ? null : contentKeys.get(key.trim());
        if (id == null) return null;
        return type == null || isAnyType(type) || type.equals(str(contents.get(id), "content_type")) ? id : null;
    }

    private String resolveTag(String key) {
        return key == null ? null : tagKeys.get(key.trim());
    }

    private static boolean isAnyType(String type) {
        // The three spellings all mean any type. tagsIn and followedFeed also use them as a
        // wildcard namespace.
        return type.equals("*") || type.equals("all") || type.equals("content");
    }

    private int likeCount(String contentId) {
        int n = 0;
        // Counts users, not like events, because each user's map holds a content at most once.
        for (Map<String, Long> m : likes.values()) if (m.containsKey(contentId)) n++;
        return n;
    }

    private int followCount(String tagId) {
        int n = 0;
        for (Map<String, Long> m : follows.values()) if (m.containsKey(tagId)) n++;
        return n;
    }

    private Res likeCounts(Req r, String type) {
        User u = userParam(r);
        JsonArray out = new JsonArray();
        for (String key : split(r.q("content_id"))) {
            String id = resolveContent(key, type);
            // A fresh empty map stands in for a user with no likes, so containsKey can run.
            boolean liked = id != null && u != null && likes.getOrDefault(u.id, new LinkedHashMap<>()).containsKey(id);
            // Unknown keys are still listed, echoed as sent with count 0 and liked false, so the
            // answer has one entry per requested key.
            out.add(obj("id", id == null ? key : id, "total_count", id == null ? 0 : likeCount(id), "liked", liked));
        }
        return ok(obj("objects", out));
    }

    private Res like(Req r, String type, String key, boolean add) {
        User u = userParam(r);
        if (u == null) return r.q("user_id") != null ? error(404, "Unknown user.") : error(401, "Not signed in.");
        String id = resolveContent(key, type);
        if (id == null) return error(404, "No " + type + " " + key + ".");
        LinkedHashMap<String, Long> mine = likes.computeIfAbsent(u.id, k -> new LinkedHashMap<>());
        // putIfAbsent keeps the time of the first like, so liking again does not move the content
        // to the top of the recent lists.
        if (add) mine.putIfAbsent(id, System.currentTimeMillis());
        else mine.remove(id);
        // Echoes the key as sent, not the resolved id, and reports liked as requested.
        return ok(obj("id", key, "total_count", likeCount(id), "liked", add));
    }

    private Res followCounts(Req r) {
        User u = userParam(r);
        JsonArray out = new JsonArray();
        for (String key : split(r.q("tag_id"))) {
            String id = resolveTag(key);
            boolean followed = id != null && u != null && follows.getOrDefault(u.id, new LinkedHashMap<>()).containsKey(id);
            // Unlike likeCounts, the echoed id is always the key as sent, even when it resolves.
            out.add(obj("id", key, "followed", followed, "total_count", id == null ? 0 : followCount(id)));
        }
        return ok(obj("objects", out));
    }

    private Res follow(Req r, String key, boolean add) {
        User u = userParam(r);
        if (u == null) return r.q("user_id") != null ? error(404, "Unknown user.") : error(401, "Not signed in.");
        String id = resolveTag(key);
        if (id == null) return error(404, "No tag " + key + ".");
        LinkedHashMap<String, Long> mine = follows.computeIfAbsent(u.id, k -> new LinkedHashMap<>());
        if (add) mine.putIfAbsent(id, System.currentTimeMillis());
        else mine.remove(id);
        return ok(obj("id", key, "followed", add, "total_count", followCount(id)));
    }

    /** The user's likes of one type, most recent first. */
    private List<JsonObject> likedContents(User u, String type) {
        List<Map.Entry<String, Long>> list = new ArrayList<>(likes.getOrDefault(u.id, new LinkedHashMap<>()).entrySet());
        // Sorted by like time, newest first. Equal times keep insertion order because List.sort is
        // stable.
        list.sort(Map.Entry.<String, Long>comparingByValue().reversed());
        List<JsonObject> out = new ArrayList<>();
        for (Map.Entry<String, Long> e : list) {
            JsonObject c = contents.get(e.getKey());
            if (isAnyType(type) || type.equals(str(c, "content_type"))) out.add(c);
        }
        return out;
    }

    private Res userLikes(Req r, String userKey, String type) {
        User u = findUser(userKey);
        if (u == null) return error(404, "Unknown user.");
        JsonArray out = new JsonArray();
        for (JsonObject c : page(likedContents(u, type), r.qi("offset", 0), r.qi("limit", 25))) out.add(content(r, c, false));
        return ok(obj("objects", out));
    }

    private Res userLikesCount(Req r, String userKey, String type) {
        User u = findUser(userKey);
        if (u == null) return error(404, "Unknown user.");
        return ok(obj("count", likedContents(u, type).size()));
    }

    private Res likedFeed(Req r, String userKey, String type) {
        User u = findUser(userKey);
        if (u == null) return error(404, "Unknown user.");
        List<JsonObject> items = new ArrayList<>();
        for (JsonObject c : likedContents(u, type)) items.add(item(str(c, "content_type"), content(r, c, false), null));
        return ok(feed("profile-liked-" + type, "Liked", items, r, null));
    }

    private Res followedFeed(Req r, String userKey, String namespace) {
        User u = findUser(userKey);
        if (u == null) return error(404, "Unknown user.");
        List<Map.Entry<String, Long>> list = new ArrayList<>(follows.getOrDefault(u.id, new LinkedHashMap<>()).entrySet());
        list.sort(Map.Entry.<String, Long>comparingByValue().reversed());
        List<JsonObject> items = new ArrayList<>();
        for (Map.Entry<String, Long> e : list) {
            JsonObject t = tags.get(e.getKey());
            if (isAnyType(namespace) || namespace.equals(str(t, "namespace"))) items.add(item("tag", tag(r, t), null));
        }
        return ok(feed("profile-followed-" + namespace, "Following", items, r, null));
    }

    // =============================================================================================
    // Content, tags, digests
    // =============================================================================================

    private Res contentByKey(Req r, String type, String key) {
        String id = resolveContent(key, type);
        if (id == null) return error(404, "No " + type + " " + key + ".");
        // Only fetches by type and key count as visits; contentById does not add to them.
        visits.merge(id, 1, Integer::sum);
        return ok(content(r, contents.get(id), true));
    }

    /** GET /content/{id}&view=...: the view rides in the path, so everything after '&' is dropped. */
    private Res contentById(Req r, String raw) {
        // For /content/a,b&view=full, a and b are looked up. Keys that don't resolve are skipped,
        // and only when none resolves does the answer become 404.
        String ids = raw.contains("&") ? raw.substring(0, raw.indexOf('&')) : raw;
        JsonArray out = new JsonArray();
        for (String key : split(ids)) {
            String id = resolveContent(key, null);
            if (id != null) out.add(content(r, contents.get(id), true));
        }
        if (out.size() == 0) return error(404, "No content " + ids + ".");
        return ok(obj("objects", out));
    }

    private Res digest(Req r, String date) {
        LocalDate d;
        try {
            d = LocalDate.parse(date);
        } catch (RuntimeException e) {
            return error(400, "Dates look like 2024-01-31.");
        }
        int day = (int) ChronoUnit.DAYS.between(r.today(), d);
        JsonObject src = day <= 0 ? digests.get(day) : null;
        if (src == null) return error(404, "No digest for " + date + ".");
        // The a9_id is 4000000000000000 plus the date's epoch day, so each date gets its own
        // stable number.
        JsonObject o = obj("id", "digest-" + d, "a9_id", String.valueOf(4000000000000000L + d.toEpochDay()),
                "content_type", "digest", "slug", d.toString(), "title", str(src, "title"), "iso_date", d.toString(),
                "featured_date", d.toString());
        JsonArray items = new JsonArray();
        for (JsonElement s : arr(src, "topics")) {
            JsonObject c = contents.get(resolveContent(s.getAsString(), "topic"));
            // Each topic item carries the digest's date as its iso_date.
            if (c != null) items.add(item("topic", content(r, c, false), d.toString()));
        }
        o.add("content_items", items);
        return ok(o);
    }

    private Res tagList(Req r, String namespace) {
        JsonArray out = new JsonArray();
        for (JsonObject t : page(tagsIn(namespace, "name"), r.qi("offset", 0), r.qi("limit", 50))) out.add(tag(r, t));
        return ok(obj("objects", out));
    }

    private Res tagByName(Req r, String namespace, String name) {
        JsonObject t = tags.get(resolveTag(name));
        // The name may be any tag key, but the tag must sit in the requested namespace.
        if (t == null || !namespace.equals(str(t, "namespace"))) return error(404, "No tag " + namespace + "/" + name + ".");
        return ok(tag(r, t));
    }

    private Res contentByTagName(Req r, String namespace, String name, String type) {
        JsonObject t = tags.get(resolveTag(name));
        if (t == null || !namespace.equals(str(t, "namespace"))) return error(404, "No tag " + namespace + "/" + name + ".");
        JsonArray out = new JsonArray();
        for (JsonObject c : page(taggedContent(t, type, "recent"), r.qi("offset", 0), r.qi("limit", 25))) out.add(content(r, c, false));
        return ok(obj("objects", out));
    }

    /** GET /feeds/tags/{ns}/{tag}: the tag with its content as content_items. */
    private Res tagFeed(Req r, String namespace, String name) {
        JsonObject t = tags.get(resolveTag(name));
        if (t == null || !namespace.equals(str(t, "namespace"))) return error(404, "No tag " + namespace + "/" + name + ".");
        JsonObject o = tag(r, t);
        JsonArray items = new JsonArray();
        // Always every content type, newest first, whatever sort the query names.
        for (JsonObject c : page(taggedContent(t, "all", "recent"), r.qi("offset", 0), r.qi("limit", 25))) {
            items.add(item(str(c, "content_type"), content(r, c, false), null));
        }
        o.add("content_items", items);
        return ok(o);
    }

    private Res tagContentFeed(Req r, String key, String type) {
        JsonObject t = tags.get(resolveTag(key));
        if (t == null) return error(404, "No tag " + key + ".");
        List<JsonObject> items = new ArrayList<>();
        // The sort query value picks the order through sortContent; no value means recent.
        for (JsonObject c : taggedContent(t, type, r.q("sort"))) items.add(item(str(c, "content_type"), content(r, c, false), null));
        return ok(feed("tag-" + str(t, "name") + "-" + type, str(t, "label"), items, r, null));
    }

    /** Tags that share content with the given one, the most shared first. */
    private Res relatedTagsFeed(Req r, String key) {
        JsonObject t = tags.get(resolveTag(key));
        if (t == null) return error(404, "No tag " + key + ".");
        Map<String, Integer> shared = new HashMap<>();
        for (JsonObject c : taggedContent(t, "all", "recent")) {
            for (JsonElement n : arr(c, "tags")) {
                String other = resolveTag(n.getAsString());
                // Counts, for each other tag, how many of this tag's content items also carry it;
                // the tag itself is left out.
                if (other != null && !other.equals(str(t, "id"))) shared.merge(other, 1, Integer::sum);
            }
        }
        List<String> ids = new ArrayList<>(shared.keySet());
        // Ties in shared count are broken by tag name, ascending.
        ids.sort(Comparator.<String>comparingInt(shared::get).reversed().thenComparing(id -> str(tags.get(id), "name")));
        List<JsonObject> items = new ArrayList<>();
        for (String id : ids) items.add(item("tag", tag(r, tags.get(id)), null));
        return ok(feed("tag-" + str(t, "name") + "-related", "Related subjects", items, r, null));
    }

    private Res subjectsFeed(Req r) {
        List<JsonObject> items = new ArrayList<>();
        for (JsonObject t : tagsIn("subject", r.q("order_by"))) items.add(item("tag", tag(r, t), null));
        return ok(feed("subjects", "Subjects", items, r, null));
    }

    private List<JsonObject> tagsIn(String namespace, String orderBy) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject t : tags.values()) if (isAnyType(namespace) || namespace.equals(str(t, "namespace"))) out.add(t);
        // A leading dash is dropped for matching and later reverses the result, so -name lists Z
        // to A. The reversal is skipped only when the order starts with popular or count, which
        // already list highest first.
        String order = orderBy == null ? "name" : orderBy.replace("-", "");
        Comparator<JsonObject> cmp = order.startsWith("popular") || order.startsWith("follow")
                ? Comparator.<JsonObject>comparingInt(t -> followCount(str(t, "id"))).reversed()
                : order.startsWith("count") || order.startsWith("content")
                ? Comparator.<JsonObject>comparingInt(t -> taggedContent(t, "all", null).size()).reversed()
                : Comparator.comparing(t -> str(t, "name"));
        // Name breaks ties in every order.
        out.sort(cmp.thenComparing(t -> str(t, "name")));
        if (orderBy != null && orderBy.startsWith("-") && !order.startsWith("popular") && !order.startsWith("count")) {
            Collections.reverse(out);
        }
        return out;
    }

    private List<JsonObject> taggedContent(JsonObject tag, String type, String sort) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject c : contents.values()) {
            if (!isAnyType(type) && !type.equals(str(c, "content_type"))) continue;
            // A content's tags entries are compared with the tag's name only, not its id or a9_id.
            for (JsonElement n : arr(c, "tags")) if (n.getAsString().equals(str(tag, "name"))) out.add(c);
        }
        // A null sort means recent: newest day first, then title.
        sortContent(out, sort, null);
        return out;
    }

    // ---- JSON builders -------------------------------------------------------------------------

    /** A topic or video in the shape TopicDeserializer / VideoDeserializer read; full adds content_items. */
    private JsonObject content(Req r, JsonObject s, boolean full) {
        String type = str(s, "content_type"), id = str(s, "id");
        // featured_date is the client's today plus contentDay, so dates move with today: a content
        // whose day is -3 shows the date three days earlier.
        JsonObject o = obj("id", id, "a9_id", str(s, "a9_id"), "content_type", type, "slug", str(s, "slug"),
                "title", str(s, "title"), "subtitle", str(s, "subtitle"), "description_html", str(s, "description_html"),
                "featured_date", r.today().plusDays(contentDay(s)).toString(),
                "analytics", obj("internal", obj("liked", likeCount(id), "shared", 0, "disliked", 0,
                        "visited", visits.getOrDefault(id, 0), "watched", 0)),
                "images", images(r, str(s, "color"), CONTENT_IMAGES));
        if (s.has("campaign")) {
            JsonObject c = s.getAsJsonObject("campaign");
            o.add("campaign", obj("id", str(c, "id"), "slug", str(c, "slug"), "name", str(c, "name"), "label", str(c, "label"),
                    "title", str(c, "title"), "links", arr(c, "links"), "images", images(r, str(c, "color"), LOGO_IMAGES)));
        }
        JsonArray tagList = new JsonArray();
        for (JsonElement n : arr(s, "tags")) {
            JsonObject t = tags.get(resolveTag(n.getAsString()));
            if (t != null) tagList.add(tag(r, t));
        }
        o.add("tags", tagList);
        if (type.equals("topic")) {
            o.addProperty("call_to_action", str(s, "call_to_action"));
            o.add("references", arr(s, "references"));
            JsonArray dates = new JsonArray();
            // Lists every digest day that carries this topic's slug, latest first, as dates
            // relative to today. The TreeSet drops duplicate days.
            new TreeSet<>(digestDays(str(s, "slug"))).descendingSet().forEach(d -> dates.add(r.today().plusDays(d).toString()));
            o.add("digest_isodates", dates);
        } else {
            o.addProperty("media_id", str(s, "media_id"));
            o.addProperty("media_type", str(s, "media_type"));
            o.addProperty("duration", str(s, "duration"));
            o.add("facts", arr(s, "facts"));
            o.add("provider", provider);
        }
        // Only full views expand modules. Modules build nested items with full false, so nesting
        // stops after one level.
        if (full) o.add("content_items", modules(r, s));
        return o;
    }

    private JsonObject tag(Req r, JsonObject s) {
        // content_counts comes from scanning all content once per type, matching on the tag's
        // name.
        int topics = taggedContent(s, "topic", null).size(), videos = taggedContent(s, "video", null).size();
        return obj("id", str(s, "id"), "a9_id", str(s, "a9_id"), "content_type", "tag", "slug", str(s, "name"),
                "name", str(s, "name"), "label", str(s, "label"), "title", str(s, "label"), "namespace", str(s, "namespace"),
                "path", "/tags/" + str(s, "namespace") + "/" + str(s, "name"), "description_html", str(s, "description_html"),
                "content_counts", obj("*", topics + videos, "topic", topics, "video", videos),
                "images", images(r, str(s, "color"), TAG_IMAGES));
    }

    /** Expands a content's "modules" into content_items with the payloads ContentItem.deserialize reads. */
    private JsonArray modules(Req r, JsonObject s) {
        JsonArray out = new JsonArray();
        int i = 0;
        for (JsonElement e : arr(s, "modules")) {
            JsonObject m = e.getAsJsonObject();
            // A module id is the content id plus -m and the module's 1-based position, so the
            // second module of t1 is t1-m2.
            String type = str(m, "content_type"), mid = str(s, "id") + "-m" + (++i);
            JsonObject c = null;
            switch (type) {
                case "embedded_text":
                    // {base} in the module HTML becomes the request's base URL, so links point
                    // back at this server. text_plain is the HTML with tags removed by a regex.
                    c = obj("id", mid, "content_type", type, "text_html", str(m, "text_html").replace("{base}", r.base),
                            "text_plain", str(m, "text_html").replaceAll("<[^>]*>", ""));
                    break;
                case "embedded_section":
                    c = obj("id", mid, "content_type", type, "title", str(m, "title"));
                    break;
                case "embedded_graphic":
                    c = obj("id", mid, "content_type", type, "title", str(m, "title"), "caption", str(m, "caption"),
                            "source", str(m, "source"), "source_url", str(m, "source_url"), "image_class", str(m, "image_class"),
                            "display_mode", str(m, "display_mode"), "image_link_url", str(m, "source_url"),
                            "images", images(r, str(m, "color"), GRAPHIC_IMAGES));
                    break;
                case "webview":
                    c = obj("id", mid, "content_type", type, "src", str(m, "src").replace("{base}", r.base),
                            "width", m.get("width"), "height", m.get("height"), "display_mode", str(m, "display_mode"));
                    break;
                case "dfp_ad":
                    c = obj("id", mid, "content_type", type, "unit_id", str(m, "unit_id"), "size", m.get("size"),
                            "sizes", m.get("sizes"), "targeting", m.get("targeting"));
                    break;
                case "expert_interview":
                    c = interview(r, m, mid);
                    break;
                case "credits": {
                    JsonArray people = new JsonArray(), dates = new JsonArray();
                    for (JsonElement p : arr(m, "contributors")) {
                        JsonObject po = p.getAsJsonObject();
                        people.add(obj("name", str(po, "name"), "label", str(po, "label"), "profile_url", str(po, "profile_url"),
                                "links", new JsonArray(), "images", images(r, str(po, "color"), AVATAR_IMAGES)));
                    }
                    for (JsonElement d : arr(m, "credit_dates")) {
                        JsonObject dobj = d.getAsJsonObject();
                        dates.add(obj("label", str(dobj, "label"), "date", r.today().plusDays(dobj.get("day").getAsInt()).toString()));
                    }
                    c = obj("content_type", type, "contributors", people, "credit_dates", dates);
                    break;
                }
                case "embedded_related_topics":
                case "embedded_related_videos": {
                    String inner = type.endsWith("topics") ? "topic" : "video";
                    JsonArray items = new JsonArray();
                    for (JsonElement slug : arr(m, inner + "s")) {
                        String id = resolveContent(slug.getAsString(), inner);
                        if (id != null) items.add(item(inner, content(r, contents.get(id), false), null));
                    }
                    c = obj("id", mid, "content_type", type, "title", str(m, "title"), "content_items", items);
                    break;
                }
                case "promoted_topic":
                case "video": {
                    // promoted_topic reads the module's topic key and video its video key. When
                    // the key does not resolve the item is still emitted, without content.
                    String id = resolveContent(str(m, type.equals("video") ? "video" : "topic"), type.equals("video") ? "video" : "topic");
                    if (id != null) c = content(r, contents.get(id), false);
                    break;
                }
                default:
                    break; // meme_image, description: the page's own content, no payload
            }
            // Every module yields an item; content_id and content are added only when a payload
            // was built.
            JsonObject item = obj("id", mid, "content_type", type, "timestamp", Instant.now().truncatedTo(ChronoUnit.SECONDS).toString(),
                    "title", str(m, "title"), "subtitle", str(m, "subtitle"));
            if (c != null) {
                item.addProperty("content_id", str(c, "id"));
                item.add("content", c);
            }
            out.add(item);
        }
        return out;
    }

    private JsonObject interview(Req r, JsonObject m, String mid) {
        JsonObject x = m.getAsJsonObject("expert");
        JsonObject expert = obj("id", str(x, "id"), "full_name", str(x, "full_name"), "title", str(x, "title"),
                "email", str(x, "email"), "description", str(x, "description"), "links", arr(x, "links"),
                "images", images(r, str(x, "color"), AVATAR_IMAGES));
        JsonArray qa = new JsonArray();
        int n = 0;
        // All question dates are today at midnight UTC, as ISO instants.
        String when = Instant.now().truncatedTo(ChronoUnit.DAYS).toString();
        for (JsonElement e : arr(m, "q_and_a")) {
            JsonObject q = e.getAsJsonObject();
            String qid = mid + "-q" + (++n);
            qa.add(obj("id", qid, "position", n, "published", true, "published_date", when, "created", when, "modified", when,
                    "question", obj("id", qid + "-question", "submitted_by", str(q, "submitted_by"), "text_plain", str(q, "question")),
                    "answer", obj("id", qid + "-answer", "text_html", str(q, "answer_html"))));
        }
        return obj("id", mid, "content_type", "expert_interview", "title", str(m, "title"), "expert", expert, "q_and_a", qa);
    }

    /** One content_items entry wrapping a content object. */
    private static JsonObject item(String type, JsonObject content, String isoDate) {
        String id = content != null ? str(content, "id") : null;
        // The item id joins type and content id, as in item-topic-t1. A null content gives an id
        // ending in null and no content field, and obj leaves out a null isoDate.
        JsonObject o = obj("id", "item-" + type + "-" + id, "content_id", id, "content_type", type,
                "timestamp", Instant.now().truncatedTo(ChronoUnit.SECONDS).toString(), "iso_date", isoDate);
        if (content != null) o.add("content", content);
        return o;
    }

    /** A FeedApi: paged content_items (offset, limit from the query) and meta. */
    private JsonObject feed(String id, String title, List<JsonObject> all, Req r, JsonObject extraMeta) {
        // The offset is raised to at least 0. A limit of 0 or less is echoed in meta as sent, but
        // page() treats it as 25.
        int offset = Math.max(0, r.qi("offset", 0)), limit = r.qi("limit", 25);
        List<JsonObject> slice = page(all, offset, limit);
        JsonArray items = new JsonArray();
        slice.forEach(items::add);
        JsonObject meta = obj("count", slice.size(), "total", all.size(), "limit", limit, "offset", offset);
        if (extraMeta != null) for (Map.Entry<String, JsonElement> e : extraMeta.entrySet()) meta.add(e.getKey(), e.getValue());
        return obj("id", id, "content_type", "feed", "title", title, "content_items", items, "meta", meta);
    }

    /**
     * Returns a copy of the slice, and an offset past the end gives an empty list. With 30 items,
     * offset 20 and limit 25, items 20 to 29 come back.
     */
    private static <T> List<T> page(List<T> all, int offset, int limit) {
        if (limit <= 0) limit = 25;
        int from = Math.min(Math.max(0, offset), all.size());
        return new ArrayList<>(all.subList(from, Math.min(all.size(), from + limit)));
    }

    /** Day offsets of the digests that carry a topic. */
    private List<Integer> digestDays(String slug) {
        List<Integer> out = new ArrayList<>();
        for (Map.Entry<Integer, JsonObject> e : digests.entrySet()) {
            for (JsonElement s : arr(e.getValue(), "topics")) if (s.getAsString().equals(slug)) out.add(e.getKey());
        }
        return out;
    }

    /** A content's date as a day offset: its latest digest, else its featured_day. */
    private int contentDay(JsonObject s) {
        List<Integer> days = digestDays(str(s, "slug"));
        int featured = s.has("featured_day") ? s.get("featured_day").getAsInt() : 0;
        // The later of featured_day and the latest digest day wins: digests on days -5 and -2 with
        // featured_day -4 give -2.
        return days.isEmpty() ? featured : Math.max(featured, days.stream().max(Integer::compare).get());
    }

    private void sortContent(List<JsonObject> list, String sort, Map<JsonObject, Integer> scores) {
        // The sort name is lower-cased with dashes and underscores removed, so Most-Liked and
        // most_liked both become mostliked and fall under the like rule.
        String s = sort == null ? "recent" : sort.toLowerCase(Locale.ROOT).replace("-", "").replace("_", "");
        Comparator<JsonObject> recent = Comparator.<JsonObject>comparingInt(this::contentDay).reversed().thenComparing(c -> str(c, "title"));
        Comparator<JsonObject> cmp;
        // relevance needs scores, which only search passes. Without them it matches none of the
        // later rules and ends up as recent.
        if (s.startsWith("relevan") && scores != null) {
            cmp = Comparator.<JsonObject>comparingInt(scores::get).reversed().thenComparing(recent);
        } else if (s.startsWith("old")) {
            cmp = Comparator.<JsonObject>comparingInt(this::contentDay).thenComparing(c -> str(c, "title"));
        } else if (s.startsWith("popular") || s.contains("like") || s.startsWith("trend")) {
            cmp = Comparator.<JsonObject>comparingInt(c -> likeCount(str(c, "id"))).reversed().thenComparing(recent);
        } else if (s.startsWith("title") || s.startsWith("name") || s.startsWith("alpha") || s.equals("az")) {
            // Title order has no tie-breaker, but List.sort is stable, so equal titles keep their
            // prior order.
            cmp = Comparator.comparing(c -> str(c, "title"));
        } else {
            cmp = recent;
        }
        list.sort(cmp);
    }

    private JsonObject images(Req r, String color, String[][] spec) {
        // A null colour becomes 888888, and a leading # is dropped so the value can sit in the URL
        // path.
        String hex = color == null ? "888888" : color.replace("#", "");
        JsonObject set = new JsonObject();
        for (String[] row : spec) {
            // Rows sharing a kind reuse its object, so the two meme rows give one meme entry with
            // standard and background types.
            JsonObject kind = set.has(row[0]) ? set.getAsJsonObject(row[0]) : obj("types", new JsonObject());
            set.add(row[0], kind);
            JsonObject urls = new JsonObject();
            for (int i = 2; i < row.length; i++) {
                urls.addProperty(row[i], r.base + "/images/" + hex + "/" + (row[i].isEmpty() ? "150x150" : row[i]) + ".png");
            }
            kind.getAsJsonObject("types").add(row[1], obj("urls", urls));
        }
        return set;
    }

    // =============================================================================================
    // Feeds: daily, discover, groups, search, trending
    // =============================================================================================

    /**
     * GET /feeds/daily/{date}: the items of that day followed by those of the days before it, as far as
     * offset + limit reaches (a long limit spans several days) and not before the first day the app offers
     * (the day after AppConfig.releaseDate). meta.days_offset is how many days before today the date lies.
     */
    private Res dailyFeed(Req r, String date) {
        LocalDate d;
        try {
            d = LocalDate.parse(date);
        } catch (RuntimeException e) {
            return error(400, "Dates look like 2024-01-31.");
        }
        LocalDate today = r.today();
        int day = (int) ChronoUnit.DAYS.between(today, d);
        // day is 0 for today and negative for past dates; future dates are refused.
        if (day > 0) return error(404, "No daily feed for " + date + ".");
        List<JsonObject> all = new ArrayList<>();
        // reach is how many items the requested page needs: offset 10 and limit 25 give 35, so
        // whole days are added until at least 35 items are collected.
        int limit = r.qi("limit", 25), reach = Math.max(0, r.qi("offset", 0)) + (limit > 0 ? limit : 25);
        // Day offset of the earliest day the feed reaches back to; the loop stops there even when
        // reach is not met.
        int firstAppDay = (int) ChronoUnit.DAYS.between(today, LocalDate.of(2016, 1, 2));
        for (int k = day; k >= firstAppDay && all.size() < reach; k--) all.addAll(dayItems(r, k));
        JsonObject meta = obj("days_offset", -day);
        // The quote is picked from the date string's hash, so a date always gets the same quote.
        if (quotes.size() > 0) meta.add("quote", quote(date));
        // The title is Today for the client's today, else the weekday and date in English.
        JsonObject f = feed("daily-" + d, d.equals(today) ? "Today" : d.format(DateTimeFormatter.ofPattern("EEEE, MMMM d", Locale.ENGLISH)),
                all, r, meta);
        f.addProperty("iso_date", d.toString());
        return ok(f);
    }

    private List<JsonObject> dayItems(Req r, int day) {
        List<JsonObject> out = new ArrayList<>();
        // a day before the data's first one takes the entry at its distance modulo their count
        int entry = daily.containsKey(day) ? day : -Math.floorMod(-day, daily.size());
        JsonObject src = daily.get(entry);
        if (src == null) return out;
        String iso = r.today().plusDays(day).toString();
        int n = 0;
        for (JsonElement e : arr(src, "items")) {
            JsonObject spec = e.getAsJsonObject();
            // Group ids join the day's date and the item's 1-based position, which keeps them
            // distinct across days.
            String type = str(spec, "type"), gid = iso + "-" + (++n);
            switch (type) {
                case "digest": {
                    // Uses the digest stored for the same entry day, so a reused day repeats its
                    // digest as well.
                    JsonObject dg = digests.get(entry);
                    if (dg == null) break;
                    List<JsonObject> topics = refs(r, arr(dg, "topics"), "topic");
                    topics.forEach(ContentServer::titled);
                    out.add(item("content_group", group(r, "digest-" + iso, str(dg, "title"), "list", "digest", null, iso,
                            topics, null), iso));
                    break;
                }
                case "section":
                    out.add(obj("id", "section-" + gid, "content_type", "embedded_section", "title", str(spec, "title"),
                            "iso_date", iso, "timestamp", iso + "T00:00:00Z"));
                    break;
                case "topic": {
                    String id = resolveContent(str(spec, "slug"), "topic");
                    if (id != null) out.add(titled(item("topic", content(r, contents.get(id), false), iso)));
                    break;
                }
                case "featured":
                    out.add(item("content_group", group(r, "featured-" + gid, str(spec, "title"), "list", "featured", null, iso,
                            refs(r, arr(spec, "topics"), "topic"), null), iso));
                    break;
                case "subjects":
                    out.add(item("content_group", group(r, "subjects-" + gid, str(spec, "title"), "grid", "onboarding", null, iso,
                            refs(r, arr(spec, "tags"), "tag"), null), iso));
                    break;
                case "ad":
                    out.add(adItem("ad-" + gid, "daily", iso));
                    break;
                default:
                    break;
            }
        }
        return out;
    }

    /** The daily feed's topic item with its content's title, which a card shows on a phone. */
    private static JsonObject titled(JsonObject item) {
        item.addProperty("title", str(item.getAsJsonObject("content"), "title"));
        return item;
    }

    private JsonObject adItem(String id, String placement, String iso) {
        JsonArray size = new JsonArray();
        size.add(300);
        size.add(250);
        JsonArray sizes = new JsonArray();
        // sizes gets its own copy of the size array instead of a second reference to the same
        // element.
        sizes.add(size.deepCopy());
        JsonObject ad = obj("id", id, "content_type", "dfp_ad", "unit_id", "/000000000/YOUR_AD_UNIT_ID", "size", size,
                "sizes", sizes, "targeting", obj("placement", placement));
        return item("dfp_ad", ad, iso);
    }

    /** Resolves "slug" / "type:slug" references to feed items (topics, videos or tags). */
    private List<JsonObject> refs(Req r, JsonArray list, String defaultType) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : list) {
            String ref = e.getAsString(), type = defaultType;
            // A prefix before the first colon replaces the default type, so tag:space looks up a
            // tag and video:v1 a video.
            if (ref.contains(":")) {
                type = ref.substring(0, ref.indexOf(':'));
                ref = ref.substring(ref.indexOf(':') + 1);
            }
            if (type.equals("tag")) {
                JsonObject t = tags.get(resolveTag(ref));
                if (t != null) out.add(item("tag", tag(r, t), null));
            } else {
                String id = resolveContent(ref, type);
                if (id != null) out.add(item(type, content(r, contents.get(id), false), null));
            }
        }
        return out;
    }

    private static JsonObject group(Req r, String id, String title, String layout, String theme, String size, String iso,
                                    List<JsonObject> items, JsonObject spec) {
        // obj drops null values, so a null size or theme is simply absent from group_config.
        JsonObject config = obj("layout", layout, "theme", theme, "size", size);
        // A spec with a path passes it and its params on, so the client can load that group on its
        // own.
        if (spec != null && spec.has("path")) {
            config.addProperty("path", str(spec, "path"));
            config.add("params", spec.get("params"));
        }
        JsonArray list = new JsonArray();
        items.forEach(list::add);
        return obj("id", id, "content_type", "content_group", "slug", id, "title", title, "iso_date", iso,
                "group_config", config, "content_items", list);
    }

    private Res discoverFeed(Req r) {
        List<JsonObject> all = new ArrayList<>();
        for (JsonElement e : discover) {
            JsonObject spec = e.getAsJsonObject();
            if ("ad".equals(str(spec, "type"))) {
                // The ad id uses the number of entries built so far, so every ad in the list gets
                // a distinct id.
                all.add(adItem("ad-discover-" + all.size(), "discover", null));
            } else {
                // Groups that carry a path are sent without items; other groups resolve their
                // items, as topics unless a reference names its own type.
                List<JsonObject> items = spec.has("path") ? List.of() : refs(r, arr(spec, "items"), "topic");
                all.add(item("content_group", group(r, str(spec, "slug"), str(spec, "title"), str(spec, "layout"),
                        str(spec, "theme"), str(spec, "size"), null, items, spec), null));
            }
        }
        JsonObject f = feed("discover", "Discover", all, r, null);
        f.addProperty("content_type", "discover");
        return ok(f);
    }

    /** GET /feeds/groups/{slug}: a discover group's items (or all subjects for "source":"subjects"), paged. */
    private Res groupFeed(Req r, String slug) {
        for (JsonElement e : discover) {
            JsonObject spec = e.getAsJsonObject();
            if (!slug.equals(str(spec, "slug"))) continue;
            List<JsonObject> all = new ArrayList<>();
            if ("subjects".equals(str(spec, "source"))) {
                for (JsonObject t : tagsIn("subject", r.q("order_by"))) all.add(item("tag", tag(r, t), null));
            } else {
                all = refs(r, arr(spec, "items"), "topic");
            }
            // Group pages default to 100 items, not the feed default of 25.
            int offset = Math.max(0, r.qi("offset", 0)), limit = r.qi("limit", 100);
            List<JsonObject> slice = page(all, offset, limit);
            JsonObject g = group(r, slug, str(spec, "title"), str(spec, "layout"), str(spec, "theme"), str(spec, "size"), null, slice, spec);
            g.add("meta", obj("count", slice.size(), "total", all.size(), "limit", limit, "offset", offset));
            return ok(g);
        }
        return error(404, "No group " + slug + ".");
    }

    /** GET /feeds/search/{topic|video|subject}?q&sort&offset&limit. */
    private Res search(Req r, String type) {
        String q = r.q("q") == null ? "" : r.q("q").trim().toLowerCase(Locale.ROOT);
        List<String> words = new ArrayList<>();
        // The query splits on anything other than a letter or digit in any script, so "what's up?"
        // gives what, s and up.
        for (String w : q.split("[^\\p{L}\\p{N}]+")) if (!w.isEmpty()) words.add(w);
        List<JsonObject> items = new ArrayList<>();
        if (type.equals("subject") || type.equals("tag")) {
            List<JsonObject> found = new ArrayList<>();
            Map<JsonObject, Integer> scores = new HashMap<>();
            for (JsonObject t : tags.values()) {
                // With no words every tag scores 1, so an empty query lists all of them.
                int score = words.isEmpty() ? 1 : 0;
                for (String w : words) {
                    // Each word adds 3 when found in the label or name, else 1 when found in the
                    // description. The query cat fact scores 3 + 1 = 4 for a tag labelled Cats
                    // whose description mentions facts.
                    if (lower(str(t, "label")).contains(w) || lower(str(t, "name")).contains(w)) score += 3;
                    else if (lower(str(t, "description_html")).contains(w)) score += 1;
                }
                if (score > 0) {
                    found.add(t);
                    scores.put(t, score);
                }
            }
            found.sort(Comparator.<JsonObject>comparingInt(scores::get).reversed().thenComparing(t -> str(t, "name")));
            for (JsonObject t : found) items.add(item("tag", tag(r, t), null));
        } else if (type.equals("topic") || type.equals("video") || isAnyType(type)) {
            List<JsonObject> found = new ArrayList<>();
            Map<JsonObject, Integer> scores = new HashMap<>();
            for (JsonObject c : contents.values()) {
                if (!isAnyType(type) && !type.equals(str(c, "content_type"))) continue;
                int score = words.isEmpty() ? 1 : 0;
                // The tags array is read as its JSON text with dashes turned into spaces, so a
                // word can match part of a tag name such as deep-sea.
                String tagText = lower(arr(c, "tags").toString().replace('-', ' '));
                // Per word, a title hit scores 3, else subtitle or tags 2, else description or
                // module text 1. The query sea life against title Sea Turtles and a subtitle
                // mentioning life gives 3 + 2 = 5.
                for (String w : words) {
                    if (lower(str(c, "title")).contains(w)) score += 3;
                    else if (lower(str(c, "subtitle")).contains(w) || tagText.contains(w)) score += 2;
                    else if (lower(str(c, "description_html") + " " + text(arr(c, "modules"))).contains(w)) score += 1;
                }
                if (score > 0) {
                    found.add(c);
                    scores.put(c, score);
                }
            }
            // Relevance is the default and the only order that reads the scores; ties fall back to
            // recent.
            sortContent(found, r.q("sort") == null ? "relevance" : r.q("sort"), scores);
            for (JsonObject c : found) items.add(item(str(c, "content_type"), content(r, c, false), null));
        } else {
            return error(404, "Cannot search for " + type + ".");
        }
        JsonObject meta = obj("query", q, "sort", r.q("sort"));
        if (quotes.size() > 0) meta.add("quote", quote(q));
        if (items.isEmpty()) meta.addProperty("message", "Nothing matched \"" + q + "\". Try another word.");
        return ok(feed("search-" + type, "Search", items, r, meta));
    }

    private Res searchTermsList(Req r) {
        // Keeps first-seen order without duplicates: the data's terms first, then lower-cased tag
        // labels, then content titles without question marks, exclamation marks or dots.
        Set<String> terms = new LinkedHashSet<>();
        searchTerms.forEach(t -> terms.add(t.getAsString()));
        for (JsonObject t : tags.values()) terms.add(lower(str(t, "label")));
        for (JsonObject c : contents.values()) terms.add(lower(str(c, "title")).replaceAll("[?!.]", ""));
        JsonArray out = new JsonArray();
        page(new ArrayList<>(terms), r.qi("offset", 0), r.qi("limit", 100)).forEach(out::add);
        return ok(out);
    }

    private JsonObject quote(String key) {
        // floorMod keeps the index non-negative for negative hash codes, and the same key always
        // yields the same quote.
        JsonObject q = quotes.get(Math.floorMod(key.hashCode(), quotes.size())).getAsJsonObject();
        return obj("source", str(q, "source"), "text_plain", str(q, "text_plain"), "text_html", "<i>" + str(q, "text_plain") + "</i>");
    }

    /** GET /trending/{type}/{period}: content ranked by likes within the period (day, week, month, year, else all time). */
    private Res trending(Req r, String type, String period) {
        // Maps the period to days: day or 24h is 1, week 7, month 30, year 365. Anything else
        // gives -1, which means no cut-off.
        long window = period.startsWith("day") || period.equals("24h") ? 1 : period.startsWith("week") ? 7
                : period.startsWith("month") ? 30 : period.startsWith("year") ? 365 : -1;
        // Only likes at or after this instant count; with no window every stored like qualifies.
        long since = window < 0 ? Long.MIN_VALUE : System.currentTimeMillis() - window * 86_400_000L;
        Map<String, Integer> score = new HashMap<>();
        for (Map<String, Long> mine : likes.values()) {
            for (Map.Entry<String, Long> e : mine.entrySet()) if (e.getValue() >= since) score.merge(e.getKey(), 1, Integer::sum);
        }
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject c : contents.values()) if (isAnyType(type) || type.equals(str(c, "content_type"))) list.add(c);
        // Content nobody liked still appears after the liked ones, newest first.
        list.sort(Comparator.<JsonObject>comparingInt(c -> score.getOrDefault(str(c, "id"), 0)).reversed()
                .thenComparing(Comparator.<JsonObject>comparingInt(this::contentDay).reversed()));
        JsonArray out = new JsonArray();
        // Pages are fixed at 10 items; only the offset comes from the query.
        for (JsonObject c : page(list, r.qi("offset", 0), 10)) {
            out.add(obj("id", str(c, "id"), "type", str(c, "content_type"), "slug", str(c, "slug"), "title", str(c, "title"),
                    "likes", score.getOrDefault(str(c, "id"), 0),
                    "thumbor_meme_image_300x300", r.base + "/images/" + str(c, "color").replace("#", "") + "/300x300.png"));
        }
        return ok(obj("results", out));
    }

    /** GET /paths/video/{id}: the video, then the others ordered by how many tags they share with it. */
    private Res videoPath(Req r, String key) {
        String id = resolveContent(key, "video");
        if (id == null) return error(404, "No video " + key + ".");
        JsonObject start = contents.get(id);
        Set<String> startTags = new HashSet<>();
        // Tags are compared as written in the data, not resolved to ids.
        arr(start, "tags").forEach(t -> startTags.add(t.getAsString()));
        List<JsonObject> others = new ArrayList<>();
        for (JsonObject c : contents.values()) if (c != start && "video".equals(str(c, "content_type"))) others.add(c);
        others.sort(Comparator.<JsonObject>comparingInt(c -> {
            int n = 0;
            for (JsonElement t : arr(c, "tags")) if (startTags.contains(t.getAsString())) n++;
            return n;
        }).reversed().thenComparing(c -> str(c, "title")));
        // The start video always comes first. The page then trims the list to the limit, and a
        // limit of 0 or less gives 25.
        others.add(0, start);
        JsonArray out = new JsonArray();
        for (JsonObject c : page(others, 0, r.qi("limit", 10))) out.add(content(r, c, false));
        return ok(obj("objects", out));
    }

    // =============================================================================================
    // Images and web pages
    // =============================================================================================

    /** GET /images/{rrggbb}/{W}x{H}.png: a small solid-colour PNG (longest side at most 64 px). */
    private Res image(String hex, String file) {
        // Either side may be empty: 750x.png has no height and x40.png no width.
        Matcher m = Pattern.compile("(\\d*)x(\\d*)\\.png").matcher(file);
        if (!hex.matches("[0-9a-fA-F]{6}") || !m.matches()) return error(404, "No image " + hex + "/" + file + ".");
        int w = m.group(1).isEmpty() ? 0 : Integer.parseInt(m.group(1)), h = m.group(2).isEmpty() ? 0 : Integer.parseInt(m.group(2));
        // Absent sides are derived: with neither, the image is 64x64; with no width, the width is
        // three times the height; with no height, the height is three fifths of the width, so 750x
        // gives 750x450.
        if (w == 0 && h == 0) w = h = 64;
        if (w == 0) w = h * 3;
        if (h == 0) h = w * 3 / 5;
        // Scaled so the longer side is at most 64 and never enlarged: 750x450 becomes 64x38, while
        // 40x20 stays 40x20.
        double scale = Math.min(1.0, 64.0 / Math.max(w, h));
        int sw = Math.max(1, (int) Math.round(w * scale)), sh = Math.max(1, (int) Math.round(h * scale));
        // The key uses the scaled size, so 750x450 and 1000x600 share one 64x38 PNG.
        String key = hex + sw + "x" + sh;
        byte[] png = pngCache.get(key);
        if (png == null) {
            BufferedImage img = new BufferedImage(sw, sh, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = img.createGraphics();
            // The six hex digits give a 24-bit RGB value for an image type without alpha.
            g.setColor(new Color(Integer.parseInt(hex, 16)));
            g.fillRect(0, 0, sw, sh);
            g.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                ImageIO.write(img, "png", out);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            png = out.toByteArray();
            pngCache.put(key, png);
        }
        return new Res(200, png, "image/png");
    }

    /** Plain pages for the links the app opens in a web view or browser tab; null when the path is none of them. */
    private Res webPage(Req r) {
        String p = r.path, title = null, body = null;
        String[] a;
        if (p.equals("/")) {
            title = "Daily Curiosity";
            body = "<p>The content server stand-in. Today's digest: " + esc(str(digests.getOrDefault(0, new JsonObject()), "title")) + "</p>";
        } else if (p.equals("/terms") || p.equals("/privacy") || p.equals("/about")) {
            // The title is the path with its first letter capitalised, so terms becomes Terms.
            title = label(p.substring(1));
            body = "<p>This page stands in for the " + p.substring(1) + " page.</p>";
        } else if (p.equals("/user/settings")) {
            User u = r.user();
            title = "Account";
            body = u == null ? "<p>Not signed in.</p>" : "<p>" + esc(u.username) + " &lt;" + esc(u.email) + "&gt; (" + u.tier + ")</p>";
        } else if ((a = match(p, "/{}/{}")) != null && (a[0].equals("topics") || a[0].equals("videos") || a[0].equals("memes"))) {
            String id = resolveContent(a[1], null);
            if (id == null) return null;
            title = str(contents.get(id), "title");
            body = str(contents.get(id), "description_html");
        } else if ((a = match(p, "/subjects/{}")) != null && resolveTag(a[0]) != null) {
            title = str(tags.get(resolveTag(a[0])), "label");
            body = str(tags.get(resolveTag(a[0])), "description_html");
        } else if ((a = match(p, "/digests/{}")) != null) {
            title = "Digest " + a[0];
            body = "<p>The digest of " + esc(a[0]) + ".</p>";
        } else if ((a = match(p, "/embed/{}")) != null) {
            title = label(a[0].replace('-', ' '));
            body = "<p>An embedded demo: " + esc(a[0]) + ".</p>";
        }
        // Content and tag descriptions go in as HTML; only titles and the user's fields are
        // escaped.
        if (title == null) return null;
        String html = "<!doctype html><html><head><meta charset=\"utf-8\"><title>" + esc(title) + "</title></head><body><h1>"
                + esc(title) + "</h1>" + body + "</body></html>";
        return new Res(200, html.getBytes(StandardCharsets.UTF_8), "text/html; charset=utf-8");
    }

    // =============================================================================================
    // Small helpers
    // =============================================================================================

    /** Builds a JsonObject from key/value pairs; null values are left out. */
    static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        // A trailing key without a value is ignored, and keys must be Strings. Values other than
        // JSON elements, numbers and booleans are written as their String.valueOf text.
        for (int i = 0; i + 1 < kv.length; i += 2) {
            Object v = kv[i + 1];
            String k = (String) kv[i];
            if (v == null) continue;
            if (v instanceof JsonElement) o.add(k, (JsonElement) v);
            else if (v instanceof Number) o.add(k, new JsonPrimitive((Number) v));
            else if (v instanceof Boolean) o.add(k, new JsonPrimitive((Boolean) v));
            else o.addProperty(k, String.valueOf(v));
        }
        return o;
    }

    static String str(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        // A missing key or JSON null gives null. A primitive gives its text, and an object or
        // array gives its JSON text.
        return e == null || e.isJsonNull() ? null : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    static JsonArray arr(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        // Never null, so loops over an absent array simply run zero times.
        return e != null && e.isJsonArray() ? e.getAsJsonArray() : new JsonArray();
    }

    /** The string values inside a JSON tree, joined by spaces (search reads module text this way). */
    static String text(JsonElement e) {
        StringBuilder sb = new StringBuilder();
        if (e == null || e.isJsonNull()) return "";
        if (e.isJsonPrimitive()) return e.getAsString().replaceAll("<[^>]*>", "");
        if (e.isJsonArray()) for (JsonElement x : e.getAsJsonArray()) sb.append(text(x)).append(' ');
        else for (Map.Entry<String, JsonElement> x : e.getAsJsonObject().entrySet()) {
            // content_type and color entries are skipped so type names and colour codes don't
            // count as matching text.
            if (!x.getKey().equals("content_type") && !x.getKey().equals("color")) sb.append(text(x.getValue())).append(' ');
        }
        return sb.toString();
    }

    static List<String> split(String csv) {
        List<String> out = new ArrayList<>();
        // Blank pieces are dropped and the rest trimmed, so "a, ,b" gives a and b.
        if (csv != null) for (String s : csv.split(",")) if (!s.isBlank()) out.add(s.trim());
        return out;
    }

    static String lower(String s) {
        return s == null ? "" : s.toLowerCase(Locale.ROOT);
    }

    static String esc(String s) {
        // Ampersands are replaced first, so the & of the entities added afterwards is not escaped
        // again.
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private String hex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        // For a negative byte, %02x prints its unsigned value, so every byte gives exactly two hex
        // digits.
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    static String sha256(String s) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte x : d) sb.append(String.format("%02x", x));
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so this branch is not expected to run.
            throw new IllegalStateException(e);
        }
    }
}
