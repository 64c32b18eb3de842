/*
 * Stand-in for the app's backend (http://api.deals.example/2.3), which cannot be reached: used by
 * the start command and the tests. A plain JDK HttpServer on 127.0.0.1 that serves the made-up
 * data of stubs/server/data.json, keeps users, likes, uses, stats and referrers in memory, and
 * draws its own placeholder images.
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.Collator;
import java.text.Normalizer;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Predicate;

import javax.imageio.ImageIO;

public class BackendServer {

    private final HttpServer _server;
    private final ExecutorService _executor = Executors.newCachedThreadPool();
    private final String _host;
    private final JsonObject _data;

    private final List<JsonObject> _stats = new ArrayList<>();
    private final List<Map<String, String>> _referrers = new ArrayList<>();
    private final Map<String, byte[]> _images = new HashMap<>();

    private static class Account {
        String userId;
        JsonObject profile = new JsonObject();
        String password;
        String googleEmail;
        String pushId;
        final Set<Integer> likes = new HashSet<>();
        final Set<Integer> subscriptions = new HashSet<>();
        final Set<String> programs = new HashSet<>();

        boolean isGuest() {
            return password == null && googleEmail == null && !profile.has("facebookId");
        }
    }

    // Users by id, the user of each device, uses per qpon and per user + "/" + qpon.
    private final Map<String, Account> _accounts = new LinkedHashMap<>();
    private final Map<String, String> _devices = new HashMap<>();
    private final Map<Integer, Integer> _uses = new HashMap<>();
    private final Map<String, Integer> _userUses = new HashMap<>();
    private final Random _random = new Random();

    public static BackendServer start() throws IOException {
        return new BackendServer(0);
    }

    private BackendServer(int port) throws IOException {
        _server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        _host = "http://127.0.0.1:" + _server.getAddress().getPort();
        _data = loadData();
        seedUsers();
        _server.createContext("/", this::handle);
        _server.setExecutor(_executor);
        _server.start();
    }

    public String url() {
        return _host + "/2.3";
    }

    public String referrerUrl() {
        return _host + "/referrer.php";
    }

    public void stop() {
        _server.stop(0);
        _executor.shutdownNow();
    }

    /** Stats packs received on POST /stats, as sent. */
    public synchronized List<JsonObject> stats() {
        return new ArrayList<>(_stats);
    }

    /** The push registration id last sent with GET /users/{deviceId} for the user, or null. */
    public synchronized String pushId(String userId) {
        Account a = _accounts.get(userId);
        return a == null ? null : a.pushId;
    }

    /** Referrers received on POST referrer.php/new_user: maps with userId and referrer. */
    public synchronized List<Map<String, String>> referrers() {
        return new ArrayList<>(_referrers);
    }

    // ---- data

    private JsonObject loadData() throws IOException {
        File file = new File(System.getProperty("backend.data", "stubs/server/data.json"));
        if (!file.exists()) {
            // Run from elsewhere: look up from the compiled classes for the project.
            File dir = new File(BackendServer.class.getProtectionDomain().getCodeSource().getLocation().getPath());
            while (dir != null && !new File(dir, "stubs/server/data.json").exists()) {
                dir = dir.getParentFile();
            }
            if (dir != null) {
                file = new File(dir, "stubs/server/data.json");
            }
        }
        String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        return (JsonObject) absolutize("", new JsonParser().parse(text));
    }

    /**
     * Image paths in the data ("/img/...") become absolute URLs on this server, and dates written
     * as days from today ("today+30") become ISO 8601 times: the start or the end of that day.
     */
    private JsonElement absolutize(String key, JsonElement e) {
        if (e.isJsonObject()) {
            for (Map.Entry<String, JsonElement> entry : e.getAsJsonObject().entrySet()) {
                entry.setValue(absolutize(entry.getKey(), entry.getValue()));
            }
        } else if (e.isJsonArray()) {
            JsonArray array = e.getAsJsonArray();
            for (int i = 0; i < array.size(); i++) {
                array.set(i, absolutize(key, array.get(i)));
            }
        } else if (e.isJsonPrimitive() && e.getAsJsonPrimitive().isString()) {
            String text = e.getAsString();
            if (text.startsWith("/img/")) {
                return new JsonPrimitive(_host + text);
            }
            if (text.matches("today([+-]\\d+)?")) {
                LocalDate day = LocalDate.now(ZoneOffset.UTC).plusDays(text.length() > 5 ? Integer.parseInt(text.substring(5).replace("+", "")) : 0);
                return new JsonPrimitive(day + (key.equals("startDate") ? "T00:00:00Z" : "T23:59:59Z"));
            }
        }
        return e;
    }

    // ---- HTTP

    private static class Request {
        String method;
        String[] path;
        Map<String, String> params = new HashMap<>();
        String body;

        String get(String name) {
            return params.get(name);
        }

        int getInt(String name, int def) {
            String value = params.get(name);
            try {
                return value == null ? def : Integer.parseInt(value.trim());
            } catch (NumberFormatException e) {
                return def;
            }
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            Request request = new Request();
            request.method = exchange.getRequestMethod();
            parseParams(exchange.getRequestURI().getRawQuery(), request.params);
            try (InputStream in = exchange.getRequestBody()) {
                request.body = new String(readAll(in), StandardCharsets.UTF_8);
            }
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
                parseParams(request.body, request.params);
            }
            String path = exchange.getRequestURI().getPath();
            if (path.startsWith("/img/") && path.endsWith(".png")) {
                send(exchange, 200, "image/png", image(path.substring(5, path.length() - 4)));
                return;
            }
            Object result = NOT_FOUND;
            if (path.startsWith("/2.3/")) {
                request.path = path.substring(5).split("/");
                synchronized (this) {
                    result = route(request);
                }
            } else if (path.equals("/referrer.php/new_user") && request.method.equals("POST")) {
                synchronized (this) {
                    result = newUser(request);
                }
            }
            if (result == NOT_FOUND) {
                send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            } else if (result == null) {
                send(exchange, 200, null, new byte[0]);
            } else {
                send(exchange, 200, "application/json; charset=UTF-8", result.toString().getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            exchange.close();
        }
    }

    private static final Object NOT_FOUND = new Object();

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        if (type != null) {
            exchange.getResponseHeaders().set("Content-Type", type);
        }
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void parseParams(String text, Map<String, String> into) throws IOException {
        if (text == null || text.isEmpty()) {
            return;
        }
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            into.put(name, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
    }

    /** A solid shape on a coloured ground; the name picks the colour, "_WxH" at its end the size. */
    private synchronized byte[] image(String name) throws IOException {
        byte[] png = _images.get(name);
        if (png == null) {
            int width = 400, height = 240;
            java.util.regex.Matcher m = java.util.regex.Pattern.compile("_(\\d+)x(\\d+)$").matcher(name);
            if (m.find()) {
                width = Math.min(2000, Integer.parseInt(m.group(1)));
                height = Math.min(2000, Integer.parseInt(m.group(2)));
            }
            System.setProperty("java.awt.headless", "true");
            BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = img.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            Color color = Color.getHSBColor((name.hashCode() & 0xffff) / 65536f, 0.55f, 0.9f);
            g.setColor(color);
            g.fillRect(0, 0, width, height);
            g.setColor(color.darker());
            int d = Math.min(width, height) * 2 / 3;
            if (name.startsWith("logo")) {
                g.fillOval((width - d) / 2, (height - d) / 2, d, d);
            } else {
                g.fillRoundRect((width - d) / 2, (height - d) / 2, d, d, d / 4, d / 4);
            }
            g.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, "png", out);
            png = out.toByteArray();
            _images.put(name, png);
        }
        return png;
    }

    // ---- API

    private Object newUser(Request r) {
        Map<String, String> entry = new LinkedHashMap<>();
        entry.put("userId", r.get("userId"));
        entry.put("referrer", r.get("referrer"));
        _referrers.add(entry);
        JsonObject response = new JsonObject();
        response.addProperty("valid", true);
        return response;
    }

    private final Map<String, Map<Integer, JsonObject>> _indexes = new HashMap<>();

    private Map<Integer, JsonObject> index(String kind) {
        return _indexes.computeIfAbsent(kind, k -> {
            Map<Integer, JsonObject> map = new LinkedHashMap<>();
            for (JsonElement e : _data.getAsJsonArray(k)) {
                map.put(e.getAsJsonObject().get("id").getAsInt(), e.getAsJsonObject());
            }
            return map;
        });
    }

    private List<JsonObject> list(String kind) {
        return new ArrayList<>(index(kind).values());
    }

    private void seedUsers() {
        for (JsonElement e : _data.getAsJsonArray("users")) {
            JsonObject u = e.getAsJsonObject();
            Account a = new Account();
            a.userId = u.get("userId").getAsString();
            a.password = u.get("_password").getAsString();
            a.profile = u.getAsJsonObject("profile").deepCopy();
            _accounts.put(a.userId, a);
        }
    }

    private Object route(Request r) {
        String[] p = r.path;
        int n = p.length;
        boolean get = r.method.equals("GET"), post = r.method.equals("POST");
        switch (p[0]) {
            case "qpons":
                if (!get) break;
                if (n == 2 && p[1].equals("newest")) return qponList(r, q -> true);
                if (n == 2 && p[1].equals("search") || n == 3 && p[1].equals("newest") && p[2].equals("search")) {
                    return qponList(r, q -> matches(q, r.get("q")) && inCategory(q, r.getInt("categoryId", -1)));
                }
                if (n == 3 && p[1].equals("category")) {
                    int category = id(p[2]);
                    return qponList(r, q -> inCategory(q, category));
                }
                if (n == 3 && p[1].equals("folder")) return folderQpons(r, id(p[2]));
                if (n == 3 && p[1].equals("places")) return places(id(p[2]));
                if (n == 3 && p[1].equals("use")) return use(r, id(p[2]));
                if (n == 2) {
                    JsonObject q = index("qpons").get(id(p[1]));
                    // An expired qpon is no longer served: the app says it does not exist or is not active.
                    return q == null || expired(q) ? NOT_FOUND : qpon(q, who(r), location(r), count(q.get("folder"), null, -1));
                }
                break;
            case "folders":
                if (get && n == 2) return folder(r, id(p[1]));
                break;
            case "categories":
                if (get && n == 1) return categories(r);
                break;
            case "newspaperads":
                if (get && n == 1) return newspapers(r, null);
                if (get && n == 3 && p[1].equals("company")) return newspapers(r, id(p[2]));
                if (get && n == 3 && (p[1].equals("subscribe") || p[1].equals("unsubscribe"))) {
                    return toggle(who(r).subscriptions, id(p[2]), p[1].equals("subscribe"));
                }
                break;
            case "brands":
                if (get && n == 1) return brands(r);
                if (get && n == 3 && (p[1].equals("like") || p[1].equals("unlike"))) {
                    return toggle(who(r).likes, id(p[2]), p[1].equals("like"));
                }
                break;
            case "partners":
                if (get && n == 1) return programs(r);
                if (get && n == 3 && p[1].equals("qpons")) return qponList(r, q -> p[2].equals(string(q, "_partner")));
                if (post && n == 2 && p[1].equals("verify")) return verify(r);
                break;
            case "stats":
                if (post && n == 1) {
                    _stats.add(new JsonParser().parse(r.body).getAsJsonObject());
                    return null;
                }
                break;
            case "users":
                return users(r, p, n);
        }
        return NOT_FOUND;
    }

    private static int id(String text) {
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            return Integer.MIN_VALUE;
        }
    }

    private static String string(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static int integer(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? 0 : e.getAsInt();
    }

    private static JsonObject strip(JsonObject o) {
        JsonObject out = new JsonObject();
        for (Map.Entry<String, JsonElement> e : o.entrySet()) {
            if (!e.getKey().startsWith("_")) {
                out.add(e.getKey(), e.getValue().deepCopy());
            }
        }
        return out;
    }

    private static JsonArray page(List<JsonObject> items, Request r) {
        int perPage = Math.max(1, r.getInt("perPage", 20));
        int from = (Math.max(1, r.getInt("page", 1)) - 1) * perPage;
        JsonArray array = new JsonArray();
        for (int i = from; i < items.size() && i < from + perPage; i++) {
            array.add(items.get(i));
        }
        return array;
    }

    private static String now() {
        return DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'").format(ZonedDateTime.now(ZoneOffset.UTC));
    }

    private static boolean expired(JsonObject o) {
        return string(o, "endDate").compareTo(now()) < 0;
    }

    private Object toggle(Set<Integer> set, int companyId, boolean add) {
        if (!index("companies").containsKey(companyId)) {
            return NOT_FOUND;
        }
        if (add) {
            set.add(companyId);
        } else {
            set.remove(companyId);
        }
        return null;
    }

    // ---- qpons

    /** Coordinates sent, else the centre of the city sent, else null. */
    private double[] location(Request r) {
        try {
            double lat = Double.parseDouble(r.get("latitude")), lng = Double.parseDouble(r.get("longitude"));
            if (lat != 0 || lng != 0) {
                return new double[]{lat, lng};
            }
        } catch (NullPointerException | NumberFormatException ignored) {
        }
        JsonObject city = index("cities").get(r.getInt("cityId", -1));
        return city == null ? null : new double[]{city.get("latitude").getAsDouble(), city.get("longitude").getAsDouble()};
    }

    private static double km(double[] a, JsonObject place) {
        double lat1 = Math.toRadians(a[0]), lat2 = Math.toRadians(place.get("latitude").getAsDouble());
        double dLat = lat2 - lat1, dLng = Math.toRadians(place.get("longitude").getAsDouble() - a[1]);
        double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin(dLng / 2), 2);
        return 12742 * Math.asin(Math.sqrt(h));
    }

    private List<JsonObject> placesOf(JsonObject q) {
        Map<Integer, JsonObject> places = index("places");
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement e : q.getAsJsonArray("_places")) {
            list.add(places.get(e.getAsInt()));
        }
        return list;
    }

    /** The qpon's place nearest to the given point (its first one without a point). */
    private JsonObject nearest(JsonObject q, double[] at) {
        JsonObject best = null;
        for (JsonObject place : placesOf(q)) {
            if (best == null || at != null && km(at, place) < km(at, best)) {
                best = place;
            }
        }
        return best;
    }

    /** Qpons without places are online ones, available in every city. */
    private boolean inCity(JsonObject q, Request r) {
        JsonObject city = index("cities").get(r.getInt("cityId", -1));
        if (city == null || placesOf(q).isEmpty()) {
            return true;
        }
        double[] centre = {city.get("latitude").getAsDouble(), city.get("longitude").getAsDouble()};
        for (JsonObject place : placesOf(q)) {
            if (km(centre, place) < 30) {
                return true;
            }
        }
        return false;
    }

    private static boolean inCategory(JsonObject q, int categoryId) {
        return categoryId == -1 || integer(q, "_category") == categoryId;
    }

    private static String fold(String text) {
        return Normalizer.normalize(text.toLowerCase(new Locale("pl")).replace('ł', 'l'), Normalizer.Form.NFD)
                .replaceAll("\\p{M}", "");
    }

    private boolean matches(JsonObject q, String query) {
        if (query == null || query.trim().isEmpty()) {
            return true;
        }
        String text = fold(string(q, "title") + " " + string(q, "title2") + " " + string(q, "description") + " "
                + string(index("companies").get(integer(q, "company")), "name") + " "
                + string(index("categories").get(integer(q, "_category")), "name"));
        for (String word : fold(query).split("\\s+")) {
            if (!text.contains(word)) {
                return false;
            }
        }
        return true;
    }

    /** Qpons the user may see here: not expired, in the city asked for; newest first. */
    private List<JsonObject> available(Request r, Predicate<JsonObject> filter) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject q : list("qpons")) {
            if (!expired(q) && inCity(q, r) && filter.test(q)) {
                list.add(q);
            }
        }
        list.sort(Comparator.comparingInt((JsonObject q) -> integer(q, "_age")).thenComparing(q -> -integer(q, "id")));
        return list;
    }

    private JsonObject qpon(JsonObject q, Account a, double[] at, int folderCount) {
        JsonObject out = _data.getAsJsonObject("qponDefaults").deepCopy();
        for (Map.Entry<String, JsonElement> e : strip(q).entrySet()) {
            out.add(e.getKey(), e.getValue());
        }
        JsonObject company = company(index("companies").get(integer(q, "company")), a);
        out.add("company", company);
        out.addProperty("logoUrl", string(company, "logo"));
        out.remove("folder");
        if (folderCount > 0) {
            JsonObject folder = index("folders").get(integer(q, "folder")).deepCopy();
            folder.addProperty("count", folderCount);
            out.add("folder", folder);
        }
        JsonObject place = nearest(q, at);
        if (place != null) {
            out.add("place", place.deepCopy());
        }
        return out;
    }

    /** Available qpons of a folder (with the category, if one is given). */
    private int count(JsonElement folder, Request r, int categoryId) {
        if (folder == null) {
            return 0;
        }
        int n = 0;
        for (JsonObject q : list("qpons")) {
            if (folder.equals(q.get("folder")) && !expired(q) && (r == null || inCity(q, r)) && inCategory(q, categoryId)) {
                n++;
            }
        }
        return n;
    }

    /** A folder's qpons come as one row: the newest of them, carrying the folder with their count. */
    private Object qponList(Request r, Predicate<JsonObject> filter) {
        Account a = who(r);
        double[] at = location(r);
        List<JsonObject> list = available(r, filter);
        Map<JsonElement, Integer> counts = new HashMap<>();
        List<JsonObject> rows = new ArrayList<>();
        for (JsonObject q : list) {
            JsonElement folder = q.get("folder");
            if (folder == null || counts.merge(folder, 1, Integer::sum) == 1) {
                rows.add(q);
            }
        }
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject q : rows) {
            JsonElement folder = q.get("folder");
            out.add(qpon(q, a, at, folder == null ? 0 : counts.get(folder)));
        }
        return page(out, r);
    }

    private Object folderQpons(Request r, int folderId) {
        if (!index("folders").containsKey(folderId)) {
            return NOT_FOUND;
        }
        Account a = who(r);
        double[] at = location(r);
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject q : available(r, q -> integer(q, "folder") == folderId && inCategory(q, r.getInt("categoryId", -1)))) {
            out.add(qpon(q, a, at, 0));
        }
        return page(out, r);
    }

    private Object folder(Request r, int folderId) {
        JsonObject folder = index("folders").get(folderId);
        if (folder == null) {
            return NOT_FOUND;
        }
        folder = folder.deepCopy();
        folder.addProperty("count", count(new JsonPrimitive(folderId), r, r.getInt("categoryId", -1)));
        return folder;
    }

    private Object places(int qponId) {
        JsonObject q = index("qpons").get(qponId);
        if (q == null) {
            return NOT_FOUND;
        }
        JsonArray array = new JsonArray();
        for (JsonObject place : placesOf(q)) {
            array.add(place);
        }
        return array;
    }

    private Object use(Request r, int qponId) {
        JsonObject q = index("qpons").get(qponId);
        if (q == null) {
            return NOT_FOUND;
        }
        String userKey = who(r).userId + "/" + qponId;
        int limit = integer(q, "limit"), limitPerUser = integer(q, "limitPerUser");
        boolean valid = !expired(q) && (limit == 0 || _uses.getOrDefault(qponId, 0) < limit)
                && (limitPerUser == 0 || _userUses.getOrDefault(userKey, 0) < limitPerUser);
        JsonObject response = new JsonObject();
        response.addProperty("valid", valid);
        if (valid) {
            _uses.merge(qponId, 1, Integer::sum);
            _userUses.merge(userKey, 1, Integer::sum);
            if (integer(q, "authorize") == 4) {
                response.addProperty("redemptionCode", String.format("%04d-%04d", _random.nextInt(10000), _random.nextInt(10000)));
            }
        }
        return response;
    }

    private Object categories(Request r) {
        JsonArray array = new JsonArray();
        for (JsonObject category : list("categories")) {
            if (!available(r, q -> inCategory(q, integer(category, "id"))).isEmpty()) {
                array.add(category);
            }
        }
        return array;
    }

    // ---- newspapers, brands, programs

    private JsonObject company(JsonObject company, Account a) {
        int id = integer(company, "id"), count = 0;
        for (JsonObject newspaper : list("newspapers")) {
            if (integer(newspaper, "company") == id && !expired(newspaper)) {
                count++;
            }
        }
        JsonObject out = company.deepCopy();
        out.addProperty("count", count);
        out.addProperty("subscribed", a.subscriptions.contains(id));
        return out;
    }

    /** All: the newest newspaper of each company; by company: all of its newspapers. */
    private Object newspapers(Request r, Integer companyId) {
        Map<Integer, JsonObject> companies = index("companies");
        if (companyId != null && !companies.containsKey(companyId)) {
            return NOT_FOUND;
        }
        Account a = who(r);
        List<JsonObject> list = list("newspapers");
        list.removeIf(BackendServer::expired);
        list.sort(Comparator.comparing((JsonObject o) -> string(o, "startDate")).reversed());
        Set<Integer> seen = new HashSet<>();
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject newspaper : list) {
            int company = integer(newspaper, "company");
            if (companyId == null ? seen.add(company) : company == companyId) {
                JsonObject copy = newspaper.deepCopy();
                copy.add("company", company(companies.get(company), a));
                out.add(copy);
            }
        }
        return page(out, r);
    }

    private Object brands(Request r) {
        Account a = who(r);
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject company : list("companies")) {
            JsonObject brand = new JsonObject();
            brand.add("id", company.get("id"));
            brand.add("name", company.get("name"));
            brand.add("logo", company.get("logo"));
            brand.addProperty("liked", a.likes.contains(integer(company, "id")));
            out.add(brand);
        }
        Collator collator = Collator.getInstance(new Locale("pl"));
        out.sort((x, y) -> collator.compare(string(x, "name"), string(y, "name")));
        return page(out, r);
    }

    private JsonObject program(String partnerId) {
        for (JsonElement e : _data.getAsJsonArray("programs")) {
            if (e.getAsJsonObject().get("partnerId").getAsString().equals(partnerId)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    private Object programs(Request r) {
        Account a = who(r);
        JsonArray array = new JsonArray();
        for (JsonElement e : _data.getAsJsonArray("programs")) {
            JsonObject program = strip(e.getAsJsonObject());
            program.addProperty("registered", a.programs.contains(string(program, "partnerId")));
            array.add(program);
        }
        return array;
    }

    /** Valid when the phone (spaces, dashes and +48 ignored) and the code are the program's. */
    private Object verify(Request r) {
        JsonObject program = program(r.get("partnerId"));
        String phone = r.get("phoneNumber") == null ? "" : r.get("phoneNumber").replaceAll("[^0-9]", "");
        if (phone.length() == 11 && phone.startsWith("48")) {
            phone = phone.substring(2);
        }
        boolean valid = program != null && phone.equals(string(program, "_phone"))
                && string(program, "_code").equals(r.get("code") == null ? null : r.get("code").trim());
        if (valid) {
            who(r).programs.add(r.get("partnerId"));
        }
        JsonObject response = new JsonObject();
        response.addProperty("valid", valid);
        return response;
    }

    // ---- users

    private Account account(String userId) {
        Account a = _accounts.get(userId);
        if (a == null) {
            // An id this server does not know (it was restarted): keep it, as a guest.
            a = new Account();
            a.userId = userId;
            _accounts.put(userId, a);
        }
        return a;
    }

    private Account newAccount(String deviceId) {
        Account a = account("u-" + UUID.randomUUID().toString().substring(0, 13));
        bind(deviceId, a);
        return a;
    }

    private void bind(String deviceId, Account a) {
        if (deviceId != null) {
            _devices.put(deviceId, a.userId);
        }
    }

    /** The user a request is made for: its userId, else the one of its device. */
    private Account who(Request r) {
        String userId = r.get("userId"), deviceId = r.get("deviceId");
        if (userId != null && !userId.isEmpty()) {
            return account(userId);
        }
        if (deviceId != null && _devices.containsKey(deviceId)) {
            return _accounts.get(_devices.get(deviceId));
        }
        return deviceId != null ? newAccount(deviceId) : new Account();
    }

    private Account byEmail(String email) {
        for (Account a : _accounts.values()) {
            if (email != null && email.equalsIgnoreCase(string(a.profile, "email"))) {
                return a;
            }
        }
        return null;
    }

    private static JsonObject user(Account a) {
        JsonObject user = new JsonObject();
        user.addProperty("userId", a.userId);
        user.add("profile", a.profile.deepCopy());
        return user;
    }

    private static JsonObject response(Account a) {
        JsonObject response = new JsonObject();
        response.addProperty("valid", a != null);
        if (a != null) {
            response.add("user", user(a));
        }
        return response;
    }

    private static boolean empty(String text) {
        return text == null || text.trim().isEmpty();
    }

    private void set(Account a, String key, String value) {
        if (!empty(value)) {
            a.profile.addProperty(key, value);
        }
    }

    /** Signing in with a new social account upgrades the device's guest user, or makes a new one. */
    private Account signInTarget(Request r) {
        Account a = who(r);
        return a.isGuest() && a.userId != null ? a : newAccount(r.get("deviceId"));
    }

    private Object users(Request r, String[] p, int n) {
        String deviceId = r.get("deviceId");
        if (n == 2 && r.method.equals("POST")) {
            switch (p[1]) {
                case "registerByEmail": {
                    if (empty(r.get("email")) || empty(r.get("password")) || byEmail(r.get("email")) != null) {
                        return response(null);
                    }
                    Account a = signInTarget(r);
                    a.password = r.get("password");
                    set(a, "email", r.get("email").trim());
                    set(a, "name", r.get("name"));
                    bind(deviceId, a);
                    return response(a);
                }
                case "loginByEmail": {
                    Account a = byEmail(r.get("email"));
                    if (a == null || a.password == null || !a.password.equals(r.get("password"))) {
                        return response(null);
                    }
                    bind(deviceId, a);
                    return response(a);
                }
                case "loginByFacebook":
                case "loginByGooglePlus": {
                    boolean facebook = p[1].equals("loginByFacebook");
                    String key = facebook ? r.get("fbid") : r.get("email");
                    if (empty(key)) {
                        return response(null);
                    }
                    Account a = null;
                    for (Account each : _accounts.values()) {
                        if (facebook ? key.equals(string(each.profile, "facebookId")) : key.equalsIgnoreCase(each.googleEmail)) {
                            a = each;
                        }
                    }
                    if (a == null) {
                        a = byEmail(r.get("email"));
                    }
                    if (a == null) {
                        a = signInTarget(r);
                    }
                    if (facebook) {
                        a.profile.addProperty("facebookId", key);
                        a.profile.addProperty("facebookConnect", true);
                        set(a, "gender", r.get("gender"));
                    } else {
                        a.googleEmail = key;
                        a.profile.addProperty("googleConnect", true);
                    }
                    set(a, "firstName", r.get("firstName"));
                    set(a, "lastName", r.get("lastName"));
                    set(a, "avatar", r.get("avatar"));
                    if (string(a.profile, "email") == null) {
                        set(a, "email", r.get("email"));
                    }
                    if (string(a.profile, "name") == null) {
                        set(a, "name", ((r.get("firstName") == null ? "" : r.get("firstName")) + " "
                                + (r.get("lastName") == null ? "" : r.get("lastName"))).trim());
                    }
                    bind(deviceId, a);
                    return response(a);
                }
                case "logout":
                    return response(newAccount(deviceId));
                case "resetPassword": {
                    Account a = byEmail(r.get("email"));
                    JsonObject response = new JsonObject();
                    response.addProperty("valid", a != null && a.password != null);
                    return response;
                }
                default:
                    return updateProfile(r, p[1]);
            }
        }
        if (n == 2 && r.method.equals("GET")) {
            String userId = r.get("userId");
            Account a = !empty(userId) ? account(userId)
                    : _devices.containsKey(p[1]) ? _accounts.get(_devices.get(p[1])) : newAccount(p[1]);
            bind(p[1], a);
            if (!empty(r.get("pushId"))) {
                a.pushId = r.get("pushId");
            }
            return user(a);
        }
        return NOT_FOUND;
    }

    /** POST /users/{deviceId}: empty fields are left as they were; "true" logouts drop a connection. */
    private Object updateProfile(Request r, String deviceId) {
        String userId = r.get("userId");
        Account a = !empty(userId) ? _accounts.get(userId)
                : _devices.containsKey(deviceId) ? _accounts.get(_devices.get(deviceId)) : null;
        Account owner = byEmail(r.get("email"));
        if (a == null || owner != null && owner != a) {
            return response(null);
        }
        for (String key : new String[]{"email", "name", "gender", "phone", "phonePrefix", "birthDate", "avatar"}) {
            set(a, key, r.get(key));
        }
        if ("true".equals(r.get("facebookLogout"))) {
            a.profile.addProperty("facebookConnect", false);
        }
        if ("true".equals(r.get("googleLogout"))) {
            a.profile.addProperty("googleConnect", false);
        }
        return response(a);
    }
}
