/*
 * Local replacement of the app's backend and of CoinGecko, for tests and the start command;
 * answers from data.json and the request; never the real hosts.
 *
 * One HTTPS server on 127.0.0.1:443 (property backend.port) serves, by Host header and path:
 *   POST api.example/config                  {"pfcm":t}                     -> {"vam":"1",...} (flat strings)
 *   POST api.example/simbapp                 {"pfcm":t,"tipo":[1,3]}        -> {"1":[{"s","d","l"}],"3":[...]}
 *   POST quotes.example/valoresapp           {"pfcm":t,"data":{"fci"|"otras":{SYM:[type,ts]}}}
 *                                            -> {SYM:"price|change|ts|type", ..., "MERVAL":..., "fechora":...}
 *   GET  api.coingecko.com/api/v3/coins/markets?vs_currency=usd[&ids=a,b][&order][&per_page][&page]
 *   GET  api.example/logos/<name>                                           -> logo.png, one placeholder for every symbol and coin
 * The app's host names reach it through -Djdk.net.hosts.file (stubs/server/hosts); its certificate
 * comes from the PKCS12 key store named by -Dbackend.keystore (default: javax.net.ssl.trustStore),
 * which the client trusts through -Djavax.net.ssl.trustStore. Data: -Dbackend.data=<path>, else the
 * class-path resource backend/data.json, else stubs/server/data.json (logo.png likewise, without the property).
 * Test hooks: failNext(n) answers the next n requests with HTTP 500; requests(path) counts them.
 * The running server lives in System.getProperties() (JDK types only), so every class loader that
 * loads this class (each Robolectric sandbox has its own) shares one server, fail switch and count.
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class LocalBackend implements HttpHandler {
    private static final String STATE = "backend.LocalBackend.state";
    private static final int SERVER = 0, FAIL = 1, COUNTS = 2;

    private final JsonObject data;

    private LocalBackend(JsonObject data) {
        this.data = data;
    }

    /** Starts the server once per JVM; later calls (from any class loader) return at once. */
    public static LocalBackend start() {
        synchronized (System.getProperties()) {
            if (state() != null) return new LocalBackend(null);
            LocalBackend handler = new LocalBackend(loadData());
            try {
                HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1",
                        Integer.getInteger("backend.port", 443)), 0);
                server.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
                server.createContext("/", handler);
                server.start();
                System.getProperties().put(STATE, new Object[] {server, new AtomicInteger(),
                        new ConcurrentHashMap<String, AtomicInteger>()});
            } catch (Exception e) {
                throw new IllegalStateException("LocalBackend: cannot start", e);
            }
            return handler;
        }
    }

    public static void stop() {
        synchronized (System.getProperties()) {
            Object[] st = state();
            if (st == null) return;
            ((HttpsServer) st[SERVER]).stop(0);
            System.getProperties().remove(STATE);
        }
    }

    /** The next n requests, whatever they ask, get HTTP 500. */
    public static void failNext(int n) {
        ((AtomicInteger) running()[FAIL]).set(n);
    }

    /** Requests received for a path (e.g. "/config"), or in all when path is null. */
    public static int requests(String path) {
        int total = 0;
        for (Map.Entry<String, AtomicInteger> e : counts().entrySet())
            if (path == null || path.equals(e.getKey())) total += e.getValue().get();
        return total;
    }

    /** Clears the counts and the fail switch. */
    public static void reset() {
        failNext(0);
        counts().clear();
    }

    public static void main(String[] args) {
        start();
        System.out.println("LocalBackend listening on https://127.0.0.1:" + Integer.getInteger("backend.port", 443));
    }

    private static Object[] state() {
        return (Object[]) System.getProperties().get(STATE);
    }

    private static Object[] running() {
        Object[] st = state();
        if (st == null) throw new IllegalStateException("LocalBackend not started");
        return st;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, AtomicInteger> counts() {
        return (Map<String, AtomicInteger>) running()[COUNTS];
    }

    private static SSLContext sslContext() throws Exception {
        String path = System.getProperty("backend.keystore", System.getProperty("javax.net.ssl.trustStore"));
        if (path == null) throw new IllegalStateException("set -Dbackend.keystore=<PKCS12 file>");
        char[] pass = System.getProperty("backend.keystore.password",
                System.getProperty("javax.net.ssl.trustStorePassword", "changeit")).toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(path)) {
            ks.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        kmf.init(ks, pass);
        SSLContext ctx = SSLContext.getInstance("TLS", "SunJSSE");
        ctx.init(kmf.getKeyManagers(), null, null);
        try {
            ctx.createSSLEngine(); // initialises SunJSSE's tables now
        } catch (LinkageError e) {
            // Robolectric puts Conscrypt first; SunJSSE first used after that fails in its static
            // init (Conscrypt's EC parameters), so the first provider's TLS serves instead.
            ctx = SSLContext.getInstance("TLS");
            ctx.init(kmf.getKeyManagers(), null, null);
        }
        return ctx;
    }

    private static JsonObject loadData() {
        String path = System.getProperty("backend.data");
        try (InputStream in = path != null ? new FileInputStream(path) : resource("data.json")) {
            return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException e) {
            throw new IllegalStateException("LocalBackend: cannot read data.json", e);
        }
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            counts().computeIfAbsent(path, k -> new AtomicInteger()).incrementAndGet();
            String body = read(ex.getRequestBody());
            if (((AtomicInteger) running()[FAIL]).getAndUpdate(n -> n > 0 ? n - 1 : 0) > 0) {
                send(ex, 500, error("failNext"));
                return;
            }
            String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
            String method = ex.getRequestMethod();
            String route = host.toLowerCase(Locale.US) + path;
            boolean post = "POST".equals(method);
            if (route.equals("api.example/config") && post) send(ex, 200, config(json(body)));
            else if (route.equals("api.example/simbapp") && post) send(ex, 200, symbols(json(body)));
            else if (route.equals("quotes.example/valoresapp") && post) send(ex, 200, quotes(json(body)));
            else if (route.equals("api.coingecko.com/api/v3/coins/markets") && "GET".equals(method))
                markets(ex, query(ex.getRequestURI().getRawQuery()));
            else if (route.startsWith("api.example/logos/") && "GET".equals(method)) logo(ex);
            else send(ex, 404, error("no route " + method + " " + route));
        } catch (JsonParseException | IllegalStateException | ClassCastException | NullPointerException
                 | IndexOutOfBoundsException | NumberFormatException e) {
            send(ex, 400, error("bad request: " + e));
        } finally {
            ex.close();
        }
    }

    /** The config strings, with the token's overrides; pfcm is required. */
    private JsonObject config(JsonObject req) {
        String token = req.get("pfcm").getAsString();
        JsonObject cfg = data.getAsJsonObject("config");
        JsonObject out = new JsonObject();
        for (Map.Entry<String, JsonElement> e : cfg.entrySet())
            if (!e.getKey().equals("byToken")) out.addProperty(e.getKey(), e.getValue().getAsString());
        JsonObject by = cfg.getAsJsonObject("byToken");
        if (by != null && by.has(token))
            for (Map.Entry<String, JsonElement> e : by.getAsJsonObject(token).entrySet())
                out.addProperty(e.getKey(), e.getValue().getAsString());
        return out;
    }

    /** For each asked type, its catalogue as [{s,d,l}] (empty list for a type with none). */
    private JsonObject symbols(JsonObject req) {
        req.get("pfcm").getAsString();
        JsonObject all = data.getAsJsonObject("symbols");
        JsonObject out = new JsonObject();
        for (JsonElement t : req.getAsJsonArray("tipo")) {
            String type = t.getAsString();
            JsonArray list = new JsonArray();
            if (all.has(type))
                for (JsonElement e : all.getAsJsonArray(type)) {
                    JsonObject src = e.getAsJsonObject(), s = new JsonObject();
                    for (String k : new String[] {"s", "d", "l"})
                        if (src.has(k)) s.add(k, src.get(k));
                    list.add(s);
                }
            out.add(type, list);
        }
        return out;
    }

    /**
     * Each asked symbol whose quote (by its asked type) is newer than the asked ts, as
     * "price|change|ts|type"; the index with an "otras" group; "fechora" (time of the newest FCI
     * quote, "yyyy-MM-dd'T'HH:mm" in this JVM's zone) with an "fci" group.
     */
    private JsonObject quotes(JsonObject req) {
        req.get("pfcm").getAsString();
        JsonObject quotes = data.getAsJsonObject("quotes");
        JsonObject out = new JsonObject();
        JsonObject groups = req.getAsJsonObject("data");
        for (Map.Entry<String, JsonElement> g : groups.entrySet())
            for (Map.Entry<String, JsonElement> s : g.getValue().getAsJsonObject().entrySet()) {
                JsonArray ask = s.getValue().getAsJsonArray();
                String type = ask.get(0).getAsString();
                JsonObject byType = quotes.getAsJsonObject(type);
                JsonObject q = byType == null ? null : byType.getAsJsonObject(s.getKey());
                if (q != null && q.get("ts").getAsLong() > ask.get(1).getAsLong())
                    out.addProperty(s.getKey(), record(q, type));
            }
        if (groups.has("otras"))
            for (Map.Entry<String, JsonElement> e : data.getAsJsonObject("index").entrySet())
                out.addProperty(e.getKey(), record(e.getValue().getAsJsonObject(), "1"));
        if (groups.has("fci")) {
            long newest = 0;
            JsonObject fci = quotes.getAsJsonObject("8");
            if (fci != null)
                for (Map.Entry<String, JsonElement> e : fci.entrySet())
                    newest = Math.max(newest, e.getValue().getAsJsonObject().get("ts").getAsLong());
            out.addProperty("fechora", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm", Locale.getDefault())
                    .format(new Date(newest * 1000)));
        }
        return out;
    }

    private static String record(JsonObject q, String type) {
        return plain(q.get("price").getAsDouble()) + "|" + plain(q.get("change").getAsDouble()) + "|"
                + q.get("ts").getAsLong() + "|" + type;
    }

    /** CoinGecko /coins/markets: usd only; ids filter; market-cap order; per_page (max 250), page. */
    private void markets(HttpExchange ex, Map<String, String> q) throws IOException {
        // Only usd is accepted, unlike CoinGecko, which also serves other vs_currency values such
        // as eur.
        if (!"usd".equalsIgnoreCase(q.get("vs_currency"))) {
            send(ex, 400, error("invalid vs_currency"));
            return;
        }
        List<JsonObject> coins = new ArrayList<>();
        for (JsonElement e : data.getAsJsonArray("coins")) coins.add(e.getAsJsonObject());
        coins.sort((a, b) -> Double.compare(b.get("market_cap").getAsDouble(), a.get("market_cap").getAsDouble()));
        Map<String, Integer> rank = new HashMap<>();
        for (int i = 0; i < coins.size(); i++) rank.put(coins.get(i).get("id").getAsString(), i + 1);
        // Only market_cap_asc reverses. Any other order CoinGecko sorts by, such as volume_desc or
        // id_asc, is ignored here and leaves market cap descending.
        if ("market_cap_asc".equals(q.get("order"))) java.util.Collections.reverse(coins);
        Set<String> ids = null;
        if (q.get("ids") != null) {
            ids = new HashSet<>();
            for (String id : q.get("ids").split(",")) ids.add(id.trim().toLowerCase(Locale.US));
        }
        int perPage = Math.max(1, Math.min(250, q.containsKey("per_page") ? Integer.parseInt(q.get("per_page")) : 100));
        int page = Math.max(1, q.containsKey("page") ? Integer.parseInt(q.get("page")) : 1);
        // Only the 24h change is added. CoinGecko also gives 1h, 7d and its other intervals when
        // they are asked for.
        boolean with24h = String.valueOf(q.get("price_change_percentage")).contains("24h");
        JsonArray out = new JsonArray();
        int skip = (page - 1) * perPage;
        for (JsonObject c : coins) {
            String id = c.get("id").getAsString();
            if (ids != null && !ids.contains(id)) continue;
            if (skip-- > 0) continue;
            if (out.size() == perPage) break;
            JsonObject o = c.deepCopy();
            o.addProperty("market_cap_rank", rank.get(id));
            if (with24h) o.add("price_change_percentage_24h_in_currency", c.get("price_change_percentage_24h"));
            out.add(o);
        }
        send(ex, 200, out);
    }

    private static void logo(HttpExchange ex) throws IOException {
        try (InputStream in = resource("logo.png")) {
            send(ex, 200, "image/png", bytes(in));
        }
    }

    /** The class-path resource backend/[name], else stubs/server/[name]. */
    private static InputStream resource(String name) throws IOException {
        return LocalBackend.class.getResource(name) != null
                ? LocalBackend.class.getResourceAsStream(name) : new FileInputStream("stubs/server/" + name);
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> m = new HashMap<>();
        if (raw != null)
            for (String kv : raw.split("&")) {
                int i = kv.indexOf('=');
                if (i > 0) m.put(URLDecoder.decode(kv.substring(0, i), "UTF-8"), URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
            }
        return m;
    }

    private static JsonObject json(String body) {
        return JsonParser.parseString(body).getAsJsonObject();
    }

    private static String plain(double d) {
        return BigDecimal.valueOf(d).stripTrailingZeros().toPlainString();
    }

    private static JsonObject error(String msg) {
        JsonObject o = new JsonObject();
        o.addProperty("error", msg);
        return o;
    }

    private static String read(InputStream in) throws IOException {
        return new String(bytes(in), StandardCharsets.UTF_8);
    }

    private static byte[] bytes(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) != -1; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static void send(HttpExchange ex, int code, JsonElement body) throws IOException {
        send(ex, code, "application/json; charset=utf-8", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] b) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, b.length);
        ex.getResponseBody().write(b);
    }
}
