// Stand-in for the app's backend: a small local replacement of the v1/*.php API that
// data/remote/ApiService calls. Not the real server. Every answer is computed from
// stubs/data/seed.json and from what earlier requests changed (users, ad progress, ad completions).
package com.beltalor.runvio.stubs;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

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
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class StubServer {

    private static final ZoneId DHAKA = ZoneId.of("Asia/Dhaka");
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    /** One API endpoint: request parameters in, JSON answer out. */
    private interface Route {
        JsonElement answer(Map<String, String> params);
    }

    /** An account, kept in memory for the server's life. */
    private static final class User {
        int id;
        String fullName = "";
        String email = "";
        String phone = "";
        String password = "";
        String googleId = "";
        boolean seedPremium;
        long premiumUntil;

        boolean isPremium() {
            return seedPremium || premiumUntil > System.currentTimeMillis();
        }
    }

    /** One user's progress on one ad pack. */
    private static final class AdProgress {
        int watched;
        long unlockedUntil;
    }

    private final Path root;
    private final JsonObject seed;
    private final HttpServer server;
    private final ExecutorService executor;
    private final Map<Integer, User> users = new LinkedHashMap<>();
    private final Map<String, AdProgress> adProgress = new HashMap<>();
    private final Map<Integer, Long> adCompletedAt = new HashMap<>();
    private final Map<Integer, Integer> nextAdIndex = new HashMap<>();
    private int nextUserId = 1;

    private StubServer(int port) throws IOException {
        root = Paths.get(System.getProperty("runvio.stubs.dir", "stubs"));
        String text = new String(Files.readAllBytes(root.resolve("data/seed.json")), StandardCharsets.UTF_8);
        seed = JsonParser.parseString(text).getAsJsonObject();
        for (JsonElement e : seed.getAsJsonArray("users")) {
            JsonObject o = e.getAsJsonObject();
            User u = new User();
            u.id = num(o, "id");
            u.fullName = str(o, "full_name");
            u.email = str(o, "email");
            u.phone = str(o, "phone");
            u.password = str(o, "password");
            u.googleId = str(o, "google_id");
            u.seedPremium = num(o, "is_premium") == 1;
            users.put(u.id, u);
            nextUserId = Math.max(nextUserId, u.id + 1);
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "runvio-stub");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);

        Map<String, Route> routes = new LinkedHashMap<>();
        routes.put("config.php", p -> seed.get("config").deepCopy());
        routes.put("update_config.php", p -> seed.get("update_config").deepCopy());
        routes.put("app_info.php", p -> seed.get("app_info").deepCopy());
        routes.put("categories.php", p -> categories());
        routes.put("channel_categories.php", p -> seed.get("channel_categories").deepCopy());
        routes.put("channels.php", this::channels);
        routes.put("channel_streams.php", this::channelStreams);
        routes.put("matches.php", this::matches);
        routes.put("streams.php", p -> streamsFor(intParam(p, "match_id")));
        routes.put("highlights.php", p -> highlights());
        routes.put("movies_home.php", p -> moviesHome());
        routes.put("signup.php", this::signup);
        routes.put("login.php", this::login);
        routes.put("google_login.php", this::googleLogin);
        routes.put("premium/get_premium_packs.php", this::premiumPacks);
        routes.put("premium/watch_ad_progress.php", this::watchAdProgress);
        routes.put("premium/buy_paid_pack.php", this::buyPaidPack);
        routes.put("adstra/ad_dialog.php", this::adDialog);
        routes.put("adstra/complete_ad_watch.php", this::completeAdWatch);
        // One context for the whole API, so that a test may lay its own context over a single path and remove it again.
        server.createContext("/v1/", ex -> {
            String path = ex.getRequestURI().getPath();
            Route route = routes.get(path.substring("/v1/".length()));
            if (route != null) {
                handleApi(ex, path, route);
            } else {
                log(ex, false);
                sendJson(ex, 404, error("Not found: " + path));
            }
        });
        server.createContext("/media/", this::handleMedia);
        server.createContext("/ad/", this::handleAdPage);
        server.createContext("/", ex -> {
            log(ex, false);
            sendJson(ex, 404, error("Not found: " + ex.getRequestURI().getPath()));
        });
    }

    // ---- public API ----

    /** Starts a server on 127.0.0.1; port 0 picks a free port. */
    public static StubServer start(int port) {
        try {
            StubServer s = new StubServer(port);
            s.server.start();
            return s;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port() + "/";
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** The underlying server, so a test may lay its own context over one path (e.g. billing) and remove it again. */
    public HttpServer httpServer() {
        return server;
    }

    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        StubServer s = start(port);
        System.out.println("Runvio stand-in backend listening at " + s.baseUrl());
    }

    // ---- catalogue ----

    private JsonArray categories() {
        List<JsonObject> list = objects(seed.getAsJsonArray("categories"));
        list.sort((a, b) -> Integer.compare(num(a, "sort_order"), num(b, "sort_order")));
        JsonArray out = new JsonArray();
        list.forEach(o -> out.add(o.deepCopy()));
        return out;
    }

    private JsonArray channels(Map<String, String> p) {
        String status = param(p, "status");
        int category = intParam(p, "category_id");
        JsonArray out = new JsonArray();
        for (JsonObject c : objects(seed.getAsJsonArray("channels"))) {
            if (category != 0 && num(c, "category_id") != category) continue;
            if (!status.isEmpty() && !status.equalsIgnoreCase(str(c, "status"))) continue;
            JsonObject o = new JsonObject();
            o.addProperty("id", num(c, "id"));
            o.addProperty("name", str(c, "name"));
            o.addProperty("logo", str(seed, "image"));
            out.add(o);
        }
        return out;
    }

    private JsonObject channelStreams(Map<String, String> p) {
        JsonObject channel = find("channels", intParam(p, "channel_id"));
        JsonArray data = channel == null ? new JsonArray() : channel.getAsJsonArray("streams").deepCopy();
        JsonObject out = new JsonObject();
        out.addProperty("status", data.size() > 0);
        out.add("data", data);
        return out;
    }

    private JsonArray matches(Map<String, String> p) {
        String status = param(p, "status").toLowerCase(Locale.ROOT);
        int category = intParam(p, "category_id");
        JsonArray out = new JsonArray();
        for (JsonObject m : objects(seed.getAsJsonArray("matches"))) {
            if (category != 0 && num(m, "category_id") != category) continue;
            if (!status.isEmpty() && !status.equals("all") && !status.equals(str(m, "status"))) continue;
            JsonObject o = new JsonObject();
            o.addProperty("id", num(m, "id"));
            o.addProperty("homeName", str(m, "homeName"));
            o.addProperty("awayName", str(m, "awayName"));
            o.addProperty("homeLogo", str(seed, "image"));
            o.addProperty("awayLogo", str(seed, "image"));
            o.addProperty("league", str(m, "league"));
            o.addProperty("status", str(m, "status"));
            o.addProperty("matchTime", timeFromNow(num(m, "offset_minutes")));
            o.addProperty("channelId", num(m, "channelId"));
            out.add(o);
        }
        return out;
    }

    /** Streams for a match id or a channel id: a match's own list, else its channel's, else the channel's. */
    private JsonArray streamsFor(int id) {
        JsonArray out = new JsonArray();
        JsonObject match = find("matches", id);
        if (match != null && match.getAsJsonArray("streams").size() > 0) {
            for (JsonObject s : objects(match.getAsJsonArray("streams"))) {
                JsonObject o = s.deepCopy();
                o.addProperty("matchId", id);
                o.addProperty("drmToken", str(s, "drmToken"));
                o.addProperty("licenseUrl", str(s, "licenseUrl"));
                out.add(o);
            }
            return out;
        }
        JsonObject channel = find("channels", match != null ? num(match, "channelId") : id);
        if (channel == null) return out;
        int n = 0;
        for (JsonObject s : objects(channel.getAsJsonArray("streams"))) {
            n++;
            JsonObject o = new JsonObject();
            o.addProperty("id", num(s, "id"));
            o.addProperty("matchId", id);
            o.addProperty("name", str(s, "label").isEmpty() ? "Server " + n : str(s, "label"));
            o.addProperty("url", str(s, "stream_url"));
            o.addProperty("type", str(s, "stream_type"));
            o.addProperty("drmToken", "");
            o.addProperty("licenseUrl", "");
            o.addProperty("origin", str(s, "origin"));
            o.addProperty("userAgent", str(s, "user_agent"));
            o.addProperty("referer", str(s, "referer"));
            o.addProperty("authToken", str(s, "auth_token"));
            out.add(o);
        }
        return out;
    }

    private JsonArray highlights() {
        JsonArray out = new JsonArray();
        for (JsonObject h : objects(seed.getAsJsonArray("highlights"))) {
            JsonObject o = h.deepCopy();
            o.remove("offset_minutes");
            o.addProperty("homeLogo", str(seed, "image"));
            o.addProperty("awayLogo", str(seed, "image"));
            o.addProperty("date", timeFromNow(num(h, "offset_minutes")));
            out.add(o);
        }
        return out;
    }

    private JsonObject moviesHome() {
        JsonObject home = seed.getAsJsonObject("movies_home");
        Map<Integer, JsonObject> byId = new LinkedHashMap<>();
        Map<String, JsonArray> byGenre = new LinkedHashMap<>();
        for (JsonObject m : objects(seed.getAsJsonArray("movies"))) {
            JsonObject item = movieItem(m);
            byId.put(num(m, "id"), item);
            byGenre.computeIfAbsent(str(m, "genre"), g -> new JsonArray()).add(item);
        }
        JsonArray sections = new JsonArray();
        for (JsonObject s : objects(home.getAsJsonArray("sections"))) {
            JsonArray items = new JsonArray();
            for (JsonElement id : s.getAsJsonArray("movie_ids")) {
                JsonObject item = byId.get(id.getAsInt());
                if (item != null) items.add(item);
            }
            JsonObject o = new JsonObject();
            o.addProperty("title", str(s, "title"));
            o.addProperty("subtitle", str(s, "subtitle"));
            o.add("items", items);
            sections.add(o);
        }
        JsonArray genres = new JsonArray();
        JsonObject genreMovies = new JsonObject();
        byGenre.forEach((g, list) -> {
            genres.add(g);
            genreMovies.add(g, list);
        });
        JsonObject out = new JsonObject();
        out.addProperty("status", true);
        out.add("featured", byId.get(num(home, "featured_id")));
        out.add("genres", genres);
        out.add("sections", sections);
        out.add("genre_movies", genreMovies);
        return out;
    }

    private JsonObject movieItem(JsonObject m) {
        JsonObject o = new JsonObject();
        o.addProperty("id", num(m, "id"));
        o.addProperty("title", str(m, "title"));
        o.addProperty("video_url", "{base}/media/" + str(m, "video") + "?movie=" + num(m, "id"));
        o.addProperty("subtitle_url", "{base}/media/" + str(m, "subtitle"));
        o.addProperty("meta", str(m, "meta"));
        o.addProperty("description", str(m, "description"));
        o.addProperty("image_url", str(seed, "image"));
        o.addProperty("show_play", true);
        return o;
    }

    // ---- accounts ----

    private JsonObject signup(Map<String, String> p) {
        String name = param(p, "full_name");
        String email = param(p, "email");
        String phone = param(p, "phone");
        String password = param(p, "password");
        if (name.isEmpty() || email.isEmpty() || phone.isEmpty() || password.isEmpty()) {
            return result(false, "All fields are required");
        }
        for (User u : users.values()) {
            if (u.email.equalsIgnoreCase(email)) return result(false, "Email already registered");
            if (u.phone.equals(phone)) return result(false, "Phone already registered");
        }
        User u = newUser(name, email);
        u.phone = phone;
        u.password = password;
        return result(true, "Account created, please log in");
    }

    private JsonObject login(Map<String, String> p) {
        String identity = param(p, "identity");
        String password = param(p, "password");
        if (identity.isEmpty() || password.isEmpty()) return result(false, "Identity and password are required");
        User user = null;
        for (User u : users.values()) {
            if (u.email.equalsIgnoreCase(identity) || (!u.phone.isEmpty() && u.phone.equals(identity))) user = u;
        }
        if (user == null) return result(false, "No account with this email or phone");
        if (user.password.isEmpty() || !user.password.equals(password)) return result(false, "Wrong password");
        return withUser(result(true, "Login successful"), user);
    }

    private JsonObject googleLogin(Map<String, String> p) {
        String googleId = param(p, "google_id");
        String email = param(p, "email");
        if (googleId.isEmpty() && email.isEmpty()) return result(false, "Google account is missing");
        User user = null;
        for (User u : users.values()) {
            if (!googleId.isEmpty() && googleId.equals(u.googleId)) user = u;
        }
        for (User u : users.values()) {
            if (user == null && !email.isEmpty() && u.email.equalsIgnoreCase(email)) user = u;
        }
        String message = "Login successful";
        if (user == null) {
            String name = param(p, "full_name");
            user = newUser(name.isEmpty() ? email : name, email);
            message = "Account created";
        }
        if (user.googleId.isEmpty()) user.googleId = googleId;
        return withUser(result(true, message), user);
    }

    private User newUser(String name, String email) {
        User u = new User();
        u.id = nextUserId++;
        u.fullName = name;
        u.email = email;
        users.put(u.id, u);
        return u;
    }

    private static JsonObject withUser(JsonObject out, User u) {
        JsonObject o = new JsonObject();
        o.addProperty("id", u.id);
        o.addProperty("full_name", u.fullName);
        o.addProperty("email", u.email);
        o.addProperty("phone", u.phone);
        o.addProperty("is_premium", u.isPremium() ? 1 : 0);
        out.add("user", o);
        return out;
    }

    // ---- premium ----

    private JsonObject premiumPacks(Map<String, String> p) {
        int userId = intParam(p, "user_id");
        JsonObject premium = seed.getAsJsonObject("premium");
        JsonArray adPacks = new JsonArray();
        for (JsonObject pack : objects(premium.getAsJsonArray("ad_packs"))) {
            AdProgress progress = progress(userId, num(pack, "id"));
            JsonObject o = pack.deepCopy();
            o.addProperty("watched_ads", progress.watched);
            o.addProperty("is_unlocked", unlocked(progress) ? 1 : 0);
            o.addProperty("unlocked_until", until(progress));
            adPacks.add(o);
        }
        JsonObject out = new JsonObject();
        out.addProperty("success", true);
        out.add("paid_packs", premium.get("paid_packs").deepCopy());
        out.add("ad_packs", adPacks);
        return out;
    }

    private JsonObject watchAdProgress(Map<String, String> p) {
        User user = users.get(intParam(p, "user_id"));
        JsonObject pack = findIn(seed.getAsJsonObject("premium").getAsJsonArray("ad_packs"), intParam(p, "ad_pack_id"));
        if (user == null) return result(false, "Unknown user");
        if (pack == null) return result(false, "Unknown ad pack");
        AdProgress progress = progress(user.id, num(pack, "id"));
        int required = num(pack, "ads_required");
        String message;
        if (unlocked(progress)) {
            message = "Pack already unlocked";
        } else {
            if (progress.unlockedUntil > 0) {
                progress.watched = 0;
                progress.unlockedUntil = 0;
            }
            progress.watched++;
            adProgress.put(user.id + ":" + num(pack, "id"), progress);
            message = "Ad counted (" + progress.watched + "/" + required + ")";
            if (progress.watched >= required) {
                ZonedDateTime end = plus(ZonedDateTime.now(DHAKA), num(pack, "unlock_value"), str(pack, "unlock_type"));
                progress.unlockedUntil = end.toInstant().toEpochMilli();
                user.premiumUntil = Math.max(user.premiumUntil, progress.unlockedUntil);
                message = "Premium unlocked until " + until(progress);
            }
        }
        JsonObject out = result(true, message);
        out.addProperty("watched_ads", progress.watched);
        out.addProperty("ads_required", required);
        out.addProperty("is_unlocked", unlocked(progress) ? 1 : 0);
        out.addProperty("unlocked_until", until(progress));
        return out;
    }

    /** The billing stand-in: no payment can be taken here, so every purchase answers unpaid. */
    private JsonObject buyPaidPack(Map<String, String> p) {
        JsonObject pack = findIn(seed.getAsJsonObject("premium").getAsJsonArray("paid_packs"), intParam(p, "pack_id"));
        String name = pack == null ? "unknown pack" : str(pack, "name");
        JsonObject out = result(false, "Payment required: " + name + " was not paid (billing stand-in)");
        out.addProperty("premium_expiry", "");
        return out;
    }

    private AdProgress progress(int userId, int packId) {
        AdProgress p = adProgress.get(userId + ":" + packId);
        return p != null ? p : new AdProgress();
    }

    private static boolean unlocked(AdProgress p) {
        return p.unlockedUntil > System.currentTimeMillis();
    }

    private static String until(AdProgress p) {
        if (p.unlockedUntil == 0) return "";
        return ZonedDateTime.ofInstant(java.time.Instant.ofEpochMilli(p.unlockedUntil), DHAKA).format(TIME);
    }

    private static ZonedDateTime plus(ZonedDateTime t, int value, String type) {
        String unit = type.toLowerCase(Locale.ROOT).replaceAll("s$", "");
        switch (unit) {
            case "minute": return t.plusMinutes(value);
            case "hour": return t.plusHours(value);
            case "week": return t.plusWeeks(value);
            case "month": return t.plusMonths(value);
            case "year": return t.plusYears(value);
            default: return t.plusDays(value);
        }
    }

    // ---- ad service (adstra) ----

    private JsonObject adDialog(Map<String, String> p) {
        int userId = intParam(p, "user_id");
        JsonObject ads = seed.getAsJsonObject("ads");
        List<JsonObject> items = objects(ads.getAsJsonArray("items"));
        int minutes = num(ads, "next_show_minutes");
        Long last = adCompletedAt.get(userId);
        boolean due = last == null || System.currentTimeMillis() - last >= minutes * 60_000L;
        int index = nextAdIndex.getOrDefault(userId, 0) % Math.max(1, items.size());
        JsonObject out = new JsonObject();
        out.addProperty("status", true);
        out.addProperty("should_show_dialog", users.containsKey(userId) && due && !items.isEmpty());
        out.addProperty("next_show_minutes", minutes);
        out.addProperty("next_ad_index", index);
        out.addProperty("unlocked_until", last == null ? 0 : last / 1000 + minutes * 60L);
        if (out.get("should_show_dialog").getAsBoolean()) {
            JsonObject ad = items.get(index);
            out.addProperty("current_ad_id", num(ad, "id"));
            out.addProperty("title", str(ad, "title"));
            out.addProperty("subtitle", str(ad, "subtitle"));
            out.addProperty("message", str(ad, "message"));
            out.addProperty("button_text", str(ad, "button_text"));
            out.addProperty("ad_url", "{base}/ad/" + num(ad, "id"));
            out.addProperty("duration_seconds", num(ads, "duration_seconds"));
        }
        return out;
    }

    private JsonObject completeAdWatch(Map<String, String> p) {
        int userId = intParam(p, "user_id");
        int adId = intParam(p, "ad_id");
        JsonObject ads = seed.getAsJsonObject("ads");
        List<JsonObject> items = objects(ads.getAsJsonArray("items"));
        int index = -1;
        for (int i = 0; i < items.size(); i++) {
            if (num(items.get(i), "id") == adId) index = i;
        }
        JsonObject out = new JsonObject();
        if (!users.containsKey(userId) || index < 0) {
            out.addProperty("status", false);
            out.addProperty("message", users.containsKey(userId) ? "Unknown ad" : "Unknown user");
            return out;
        }
        long now = System.currentTimeMillis();
        adCompletedAt.put(userId, now);
        nextAdIndex.put(userId, (index + 1) % items.size());
        out.addProperty("status", true);
        out.addProperty("next_ad_index", (index + 1) % items.size());
        out.addProperty("message", "Thanks for watching");
        out.addProperty("unlocked_until", now / 1000 + num(ads, "next_show_minutes") * 60L);
        return out;
    }

    // ---- HTTP plumbing ----

    private void handleApi(HttpExchange ex, String path, Route route) throws IOException {
        log(ex, false);
        if (!ex.getRequestURI().getPath().equals(path)) {
            sendJson(ex, 404, error("Not found: " + ex.getRequestURI().getPath()));
            return;
        }
        Map<String, String> params = parseForm(ex.getRequestURI().getRawQuery());
        if ("POST".equalsIgnoreCase(ex.getRequestMethod())) {
            params.putAll(parseForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        }
        JsonElement answer;
        try {
            synchronized (this) {
                answer = route.answer(params);
            }
        } catch (RuntimeException e) {
            sendJson(ex, 500, error("Server error: " + e));
            return;
        }
        sendJson(ex, 200, answer);
    }

    private void handleMedia(HttpExchange ex) throws IOException {
        log(ex, true);
        String name = ex.getRequestURI().getPath().substring("/media/".length());
        Path file = root.resolve("media").resolve(name);
        if (name.isEmpty() || name.contains("/") || name.contains("..") || !Files.isRegularFile(file)) {
            sendJson(ex, 404, error("No such media: " + name));
            return;
        }
        byte[] data = Files.readAllBytes(file);
        long len = data.length;
        long start = 0;
        long end = len - 1;
        int code = 200;
        Headers h = ex.getResponseHeaders();
        h.set("Content-Type", mediaType(name));
        h.set("Accept-Ranges", "bytes");
        String range = ex.getRequestHeaders().getFirst("Range");
        if (range != null && range.startsWith("bytes=")) {
            String spec = range.substring(6).split(",")[0].trim();
            int dash = spec.indexOf('-');
            try {
                if (dash < 0) {
                    start = len;
                } else if (dash == 0) {
                    start = Math.max(0, len - Long.parseLong(spec.substring(1)));
                } else {
                    start = Long.parseLong(spec.substring(0, dash));
                    String e = spec.substring(dash + 1);
                    if (!e.isEmpty()) end = Math.min(len - 1, Long.parseLong(e));
                }
            } catch (NumberFormatException e) {
                start = len;
            }
            if (start >= len || start > end) {
                h.set("Content-Range", "bytes */" + len);
                ex.sendResponseHeaders(416, -1);
                ex.close();
                return;
            }
            code = 206;
            h.set("Content-Range", "bytes " + start + "-" + end + "/" + len);
        }
        long count = end - start + 1;
        if ("HEAD".equalsIgnoreCase(ex.getRequestMethod())) {
            h.set("Content-Length", String.valueOf(count));
            ex.sendResponseHeaders(code, -1);
            ex.close();
            return;
        }
        ex.sendResponseHeaders(code, count);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(data, (int) start, (int) count);
        }
    }

    /** A tiny page for ad_url and the app_info links; an ad id shows that ad's title. */
    private void handleAdPage(HttpExchange ex) throws IOException {
        log(ex, false);
        String id = ex.getRequestURI().getPath().substring("/ad/".length());
        String title = "Runvio " + id;
        for (JsonObject ad : objects(seed.getAsJsonObject("ads").getAsJsonArray("items"))) {
            if (String.valueOf(num(ad, "id")).equals(id)) title = str(ad, "title");
        }
        String html = "<!doctype html><html><head><title>" + title + "</title></head><body><h1>" + title
                + "</h1><p>Stand-in page of the Runvio stub server.</p></body></html>";
        send(ex, 200, "text/html; charset=utf-8", html);
    }

    private void sendJson(HttpExchange ex, int code, JsonElement body) throws IOException {
        String base = baseUrl().substring(0, baseUrl().length() - 1);
        send(ex, code, "application/json; charset=utf-8", GSON.toJson(body).replace("{base}", base));
    }

    private static void send(HttpExchange ex, int code, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        if ("HEAD".equalsIgnoreCase(ex.getRequestMethod())) {
            ex.getResponseHeaders().set("Content-Length", String.valueOf(bytes.length));
            ex.sendResponseHeaders(code, -1);
            ex.close();
            return;
        }
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static void log(HttpExchange ex, boolean media) {
        StringBuilder line = new StringBuilder("[stub] ").append(ex.getRequestMethod()).append(' ')
                .append(ex.getRequestURI());
        if (media) {
            Headers h = ex.getRequestHeaders();
            line.append(" Referer=").append(h.getFirst("Referer"))
                    .append(" Origin=").append(h.getFirst("Origin"))
                    .append(" User-Agent=").append(h.getFirst("User-Agent"))
                    .append(" Authorization=").append(h.getFirst("Authorization"));
        }
        System.out.println(line);
    }

    private static String mediaType(String name) {
        if (name.endsWith(".mp4")) return "video/mp4";
        if (name.endsWith(".vtt")) return "text/vtt";
        if (name.endsWith(".srt")) return "application/x-subrip";
        if (name.endsWith(".png")) return "image/png";
        return "application/octet-stream";
    }

    // ---- small helpers ----

    private static Map<String, String> parseForm(String raw) {
        Map<String, String> out = new HashMap<>();
        if (raw == null || raw.isEmpty()) return out;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            out.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return out;
    }

    private static String param(Map<String, String> p, String key) {
        String v = p.get(key);
        return v == null ? "" : v.trim();
    }

    private static int intParam(Map<String, String> p, String key) {
        try {
            return Integer.parseInt(param(p, key));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    private static int num(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? 0 : e.getAsInt();
    }

    private static List<JsonObject> objects(JsonArray array) {
        List<JsonObject> out = new ArrayList<>();
        if (array != null) array.forEach(e -> out.add(e.getAsJsonObject()));
        return out;
    }

    private JsonObject find(String seedKey, int id) {
        return findIn(seed.getAsJsonArray(seedKey), id);
    }

    private static JsonObject findIn(JsonArray array, int id) {
        for (JsonObject o : objects(array)) {
            if (num(o, "id") == id) return o;
        }
        return null;
    }

    private static String timeFromNow(int minutes) {
        return ZonedDateTime.now(DHAKA).plusMinutes(minutes).format(TIME);
    }

    private static JsonObject result(boolean success, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("success", success);
        o.addProperty("message", message);
        return o;
    }

    private static JsonObject error(String message) {
        JsonObject o = new JsonObject();
        o.addProperty("error", message);
        return o;
    }
}
