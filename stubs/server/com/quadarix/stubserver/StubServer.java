// Stand-in for the SDK's outside web services, in one small in-process server (JDK HttpServer):
// the QuadaRix backend (validate key, gateway, /sync/* data, directions and distance matrix over
// the solution's route graph, log packages), its booking API, the live-data HTTP call and MQTT
// broker (Moquette, started in the same process), the outdoor Google/Mapbox directions and
// distance-matrix web APIs, floor tiles and images. Data: stubs/server/data/<solutionId>/.
package com.quadarix.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import io.moquette.BrokerConstants;
import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;
import io.netty.buffer.Unpooled;
import io.netty.handler.codec.mqtt.MqttMessageBuilders;
import io.netty.handler.codec.mqtt.MqttQoS;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;

public final class StubServer {

    /** The host the SDK writes in every backend URL; the data's own URLs use it too. */
    static final String API_HOST = "https://api.quadarix.com";
    static final int DEFAULT_PORT = 8099;
    private static final String[] JSON_FILES = {"solution", "appconfig", "venues", "buildings", "categories",
            "appuserroles", "locations", "dataset", "graph", "routelayer", "activemodel"};

    private final HttpServer http;
    private final RequestLineFront front;
    private final ExecutorService executor;
    private final Map<String, Solution> solutions = new HashMap<>();
    private final List<String> logPackages = new CopyOnWriteArrayList<>();
    private final Map<String, String> liveData = new ConcurrentHashMap<>();
    private final Map<String, Integer> failingSync = new ConcurrentHashMap<>();
    private final String lastModified;
    private Server broker;
    private int mqttPort;
    private Path brokerDir;

    /** One solution's data, read once from data/<solutionId>/. */
    private static final class Solution {
        final String id;
        final Map<String, String> json = new HashMap<>();
        final JsonObject solution;
        final JsonArray locations;
        final JsonArray buildings;
        final JsonArray venues;
        final Map<String, IndoorRouter> routers = new HashMap<>();
        final BookingStore bookings;
        private byte[] tileZip;

        Solution(String id, Path dir) throws IOException {
            this.id = id;
            for (String name : JSON_FILES) {
                Path f = dir.resolve(name + ".json");
                json.put(name, Files.exists(f) ? Files.readString(f, StandardCharsets.UTF_8) : "[]");
            }
            // <name>.<lang>.json: the same list in another language (served for lr=<lang>)
            try (java.util.stream.Stream<Path> files = Files.list(dir)) {
                for (Path f : (Iterable<Path>) files::iterator) {
                    String n = f.getFileName().toString();
                    if (n.endsWith(".json") && n.indexOf('.') < n.length() - 5) {
                        json.put(n.substring(0, n.length() - 5), Files.readString(f, StandardCharsets.UTF_8));
                    }
                }
            }
            solution = JsonParser.parseString(json.get("solution")).getAsJsonObject();
            locations = JsonParser.parseString(json.get("locations")).getAsJsonArray();
            buildings = JsonParser.parseString(json.get("buildings")).getAsJsonArray();
            venues = JsonParser.parseString(json.get("venues")).getAsJsonArray();
            Map<Integer, String> floorNames = new HashMap<>();
            for (JsonElement b : buildings) {
                for (Map.Entry<String, JsonElement> f : b.getAsJsonObject().getAsJsonObject("floors").entrySet()) {
                    JsonObject floor = f.getValue().getAsJsonObject();
                    floorNames.put(floor.get("floorIndex").getAsInt(), floor.get("name").getAsString());
                }
            }
            for (JsonElement g : JsonParser.parseString(json.get("graph")).getAsJsonArray()) {
                IndoorRouter router = new IndoorRouter(g.getAsJsonObject(), floorNames);
                routers.put(router.graphId.toLowerCase(Locale.ROOT), router);
            }
            bookings = new BookingStore(locations);
        }

        String defaultLanguage() {
            return solution.has("defaultLanguage") ? solution.get("defaultLanguage").getAsString() : "en";
        }

        List<String> modules() {
            List<String> out = new ArrayList<>();
            if (solution.has("modules")) {
                for (JsonElement m : solution.getAsJsonArray("modules")) {
                    out.add(m.getAsString());
                }
            }
            return out;
        }

        /** Floor indexes of all buildings, and the bounding box of the venues (minLat, minLng, maxLat, maxLng). */
        int[] floorIndexes() {
            Set<Integer> floors = new java.util.TreeSet<>();
            for (JsonElement b : buildings) {
                for (Map.Entry<String, JsonElement> f : b.getAsJsonObject().getAsJsonObject("floors").entrySet()) {
                    floors.add(f.getValue().getAsJsonObject().get("floorIndex").getAsInt());
                }
            }
            return floors.stream().mapToInt(Integer::intValue).toArray();
        }

        double[] venueBounds() {
            double[] b = {Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE};
            for (JsonElement v : venues) {
                for (JsonElement ring : v.getAsJsonObject().getAsJsonObject("geometry").getAsJsonArray("coordinates")) {
                    for (JsonElement c : ring.getAsJsonArray()) {
                        double lng = c.getAsJsonArray().get(0).getAsDouble();
                        double lat = c.getAsJsonArray().get(1).getAsDouble();
                        b[0] = Math.min(b[0], lat);
                        b[1] = Math.min(b[1], lng);
                        b[2] = Math.max(b[2], lat);
                        b[3] = Math.max(b[3], lng);
                    }
                }
            }
            return b;
        }

        synchronized byte[] tileZip() {
            if (tileZip == null) {
                double[] b = venueBounds();
                tileZip = Images.tileZip(b[0], b[1], b[2], b[3], floorIndexes(), 17, 20);
            }
            return tileZip;
        }
    }

    private StubServer(int port, Path dataRoot) throws IOException {
        File[] dirs = dataRoot.toFile().listFiles(File::isDirectory);
        if (dirs != null) {
            for (File dir : dirs) {
                if (new File(dir, "solution.json").exists()) {
                    solutions.put(dir.getName().toLowerCase(Locale.ROOT), new Solution(dir.getName(), dir.toPath()));
                }
            }
        }
        SimpleDateFormat rfc = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        rfc.setTimeZone(TimeZone.getTimeZone("GMT"));
        lastModified = rfc.format(new Date());
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        });
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", this::handle);
        http.setExecutor(executor);
        http.start();
        try {
            front = new RequestLineFront(port, http.getAddress().getPort(), executor);
        } catch (IOException e) {
            http.stop(0);
            executor.shutdownNow();
            throw e;
        }
    }

    /** Starts the server (port 0 = a free port) and its MQTT broker (always on a free port). */
    public static StubServer start(int port) {
        try {
            StubServer server = new StubServer(port, findDataRoot());
            server.startBroker();
            return server;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public int port() {
        return front.port();
    }

    /** http://127.0.0.1:port */
    public String url() {
        return "http://127.0.0.1:" + port();
    }

    /** tcp://127.0.0.1:mqttPort */
    public String mqttUrl() {
        return "tcp://127.0.0.1:" + mqttPort;
    }

    public void stop() {
        front.stop();
        http.stop(0);
        executor.shutdownNow();
        if (broker != null) {
            broker.stopServer();
            broker = null;
        }
        deleteTree(brokerDir);
    }

    /** Points the SDK's outside addresses (README.md "Settings") at this server. */
    public void setSystemProperties() {
        for (Map.Entry<String, String> e : settings().entrySet()) {
            System.setProperty(e.getKey(), e.getValue());
        }
    }

    private Map<String, String> settings() {
        Map<String, String> s = new LinkedHashMap<>();
        s.put("quadarix.apiURL", url());
        s.put("quadarix.bookingApiUrl", url() + "/%s/api/booking");
        s.put("quadarix.liveDataApi", url() + "/livedata");
        s.put("quadarix.liveDataMqtt", mqttUrl());
        s.put("quadarix.googleApiURL", url());
        s.put("quadarix.mapboxApiURL", url());
        return s;
    }

    /** The bodies of the log packages received so far, in order. */
    public List<String> receivedLogPackages() {
        return new ArrayList<>(logPackages);
    }

    /** Makes GET /sync/{name} answer with the given HTTP status (0: serve it again), for tests of a failing endpoint. */
    public void failSync(String name, int status) {
        if (status == 0) {
            failingSync.remove(name);
        } else {
            failingSync.put(name, status);
        }
    }

    /** Sets the JSON that GET {liveDataApi}{path} returns (default "[]"). */
    public void putLiveData(String path, String json) {
        liveData.put(path.startsWith("/") ? path : "/" + path, json);
    }

    /** Publishes a message through the broker to the clients subscribed to the topic. */
    public void publish(String topic, String payload) {
        if (broker == null) {
            throw new IllegalStateException("The MQTT broker is not running");
        }
        broker.internalPublish(MqttMessageBuilders.publish()
                .topicName(topic)
                .retained(false)
                .qos(MqttQoS.AT_MOST_ONCE)
                .payload(Unpooled.copiedBuffer(payload.getBytes(StandardCharsets.UTF_8)))
                .build(), "stub-server");
    }

    public static void main(String[] args) throws InterruptedException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        StubServer server = start(port);
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        System.out.println("Stub server running at " + server.url() + " (MQTT " + server.mqttUrl() + ")");
        for (Map.Entry<String, String> e : server.settings().entrySet()) {
            System.out.println("  -D" + e.getKey() + "=" + e.getValue());
        }
        Thread.currentThread().join();
    }

    // ---------------------------------------------------------------- setup

    private void startBroker() throws IOException {
        try (ServerSocket s = new ServerSocket(0, 0, InetAddress.getLoopbackAddress())) {
            mqttPort = s.getLocalPort();
        }
        brokerDir = Files.createTempDirectory("stub-mqtt");
        Properties p = new Properties();
        p.setProperty(BrokerConstants.HOST_PROPERTY_NAME, "127.0.0.1");
        p.setProperty(BrokerConstants.PORT_PROPERTY_NAME, Integer.toString(mqttPort));
        p.setProperty(BrokerConstants.WEB_SOCKET_PORT_PROPERTY_NAME, BrokerConstants.DISABLED_PORT_BIND);
        p.setProperty(BrokerConstants.ALLOW_ANONYMOUS_PROPERTY_NAME, "true");
        p.setProperty(BrokerConstants.PERSISTENCE_ENABLED_PROPERTY_NAME, "false");
        p.setProperty(BrokerConstants.DATA_PATH_PROPERTY_NAME, brokerDir.toString());
        p.setProperty(BrokerConstants.ENABLE_TELEMETRY_NAME, "false");
        p.setProperty(BrokerConstants.BUGSNAG_ENABLE_PROPERTY_NAME, "false");
        p.setProperty(BrokerConstants.METRICS_ENABLE_PROPERTY_NAME, "false");
        p.setProperty(BrokerConstants.NETTY_EPOLL_PROPERTY_NAME, "false");
        broker = new Server();
        broker.startServer(new MemoryConfig(p));
    }

    private static void deleteTree(Path root) {
        if (root == null || !Files.exists(root)) {
            return;
        }
        try (java.util.stream.Stream<Path> walk = Files.walk(root)) {
            walk.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        } catch (IOException ignored) {
            // a temp dir left behind is harmless
        }
    }

    /** stubs/server/data, found from the working directory or from where these classes were loaded. */
    private static Path findDataRoot() {
        String configured = System.getProperty("quadarix.stubData");
        if (configured != null) {
            return Paths.get(configured);
        }
        List<Path> starts = new ArrayList<>();
        starts.add(Paths.get("").toAbsolutePath());
        try {
            starts.add(Paths.get(StubServer.class.getProtectionDomain().getCodeSource().getLocation().toURI()));
        } catch (URISyntaxException | RuntimeException ignored) {
            // no code source: the working directory is the only start
        }
        for (Path start : starts) {
            for (Path p = start; p != null; p = p.getParent()) {
                Path candidate = p.resolve("stubs").resolve("server").resolve("data");
                if (Files.isDirectory(candidate)) {
                    return candidate;
                }
            }
        }
        throw new IllegalStateException("stubs/server/data not found from " + starts);
    }

    // ---------------------------------------------------------------- HTTP

    private static final class Response {
        final int status;
        final byte[] body;
        final String contentType;

        Response(int status, byte[] body, String contentType) {
            this.status = status;
            this.body = body;
            this.contentType = contentType;
        }

        static Response json(int status, String json) {
            return new Response(status, json.getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
        }

        static Response json(JsonElement json) {
            return json(200, json.toString());
        }
    }

    private static final Response UNAUTHORIZED = Response.json(401, "");

    private static Response notFound(String what) {
        JsonObject o = new JsonObject();
        o.addProperty("error", "Not found: " + what);
        return Response.json(404, o.toString());
    }

    private void handle(HttpExchange ex) throws IOException {
        Response r;
        try {
            byte[] body = readBody(ex);
            r = route(ex.getRequestMethod().toUpperCase(Locale.ROOT), ex.getRequestURI().getRawPath(),
                    ex.getRequestURI().getPath(), parseQuery(ex.getRequestURI().getRawQuery()),
                    new String(body, StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            JsonObject o = new JsonObject();
            o.addProperty("error", String.valueOf(e));
            r = Response.json(500, o.toString());
        }
        ex.getResponseHeaders().set("Content-Type", r.contentType);
        ex.getResponseHeaders().set("Last-Modified", lastModified);
        boolean noBody = r.body.length == 0 || r.status == 204 || ex.getRequestMethod().equalsIgnoreCase("HEAD");
        ex.sendResponseHeaders(r.status, noBody ? -1 : r.body.length);
        if (!noBody) {
            ex.getResponseBody().write(r.body);
        }
        ex.close();
    }

    private static byte[] readBody(HttpExchange ex) throws IOException {
        InputStream in = ex.getRequestBody();
        if ("gzip".equalsIgnoreCase(ex.getRequestHeaders().getFirst("Content-Encoding"))) {
            in = new GZIPInputStream(in);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }

    /** Query parameters, %XX decoded; a '+' stays a '+' (the SDK sends ISO times with offsets unencoded). */
    static Map<String, String> parseQuery(String raw) {
        Map<String, String> q = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) {
            return q;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            q.put(percentDecode(k), percentDecode(v));
        }
        return q;
    }

    private static String percentDecode(String s) {
        if (s.indexOf('%') < 0) {
            return s;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '%' && i + 2 < s.length()) {
                try {
                    out.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
                    i += 2;
                    continue;
                } catch (NumberFormatException ignored) {
                    // not an escape: keep the '%'
                }
            }
            byte[] bytes = String.valueOf(c).getBytes(StandardCharsets.UTF_8);
            out.write(bytes, 0, bytes.length);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private Solution solution(String key) {
        return key == null ? null : solutions.get(key.toLowerCase(Locale.ROOT));
    }

    private Response route(String method, String rawPath, String path, Map<String, String> q, String body) {
        if (path.equals("/") || path.isEmpty()) {
            return Response.json(200, "{}");   // the gateway's latency pings
        }
        if (path.startsWith("/sync/")) {
            return sync(path.substring("/sync/".length()), q);
        }
        if (path.startsWith("/tiles/")) {
            return tiles(path.substring("/tiles/".length()).split("/"));
        }
        if (path.startsWith("/images/")) {
            String[] parts = path.substring("/images/".length()).split("/");
            if (parts.length != 2 || solution(parts[0]) == null) {
                return notFound(path);
            }
            return new Response(200, Images.icon(parts[1]), "image/png");
        }
        if (path.startsWith("/quadarix/cms/assets/icons/")) {   // the SDK's default marker icon
            return new Response(200, Images.icon(path.substring(path.lastIndexOf('/') + 1)), "image/png");
        }
        if (path.equals("/livedata") || path.startsWith("/livedata/")) {
            String sub = path.substring("/livedata".length());
            String[] parts = sub.split("/");
            if (!liveData.containsKey(sub) && parts.length == 3 && parts[2].equals("activemodel") && solution(parts[1]) != null) {
                return Response.json(200, solution(parts[1]).json.get("activemodel"));
            }
            return Response.json(200, liveData.getOrDefault(sub.isEmpty() ? "/" : sub, "[]"));
        }
        if (path.equals("/maps/api/directions/json")) {
            return Response.json(OutdoorApis.googleDirections(q));
        }
        if (path.equals("/maps/api/distancematrix/json")) {
            return Response.json(OutdoorApis.googleDistanceMatrix(q));
        }
        if (path.startsWith("/directions/v5/mapbox/") || path.startsWith("/directions-matrix/v1/mapbox/")) {
            boolean matrix = path.startsWith("/directions-matrix/");
            String rest = path.substring(path.indexOf("/mapbox/") + "/mapbox/".length());
            int slash = rest.indexOf('/');
            if (slash < 0) {
                return notFound(path);
            }
            String profile = rest.substring(0, slash);
            String coordinates = rest.substring(slash + 1);
            JsonObject reply = matrix ? OutdoorApis.mapboxMatrix(profile, coordinates, q) : OutdoorApis.mapboxDirections(profile, coordinates);
            return Response.json("Ok".equals(reply.get("code").getAsString()) ? 200 : 422, reply.toString());
        }

        // /{key}/api[/...]
        String[] seg = rawPath.substring(1).split("/");
        if (seg.length < 2 || !seg[1].equals("api")) {
            return notFound(path);
        }
        Solution s = solution(seg[0]);
        if (s == null) {
            return UNAUTHORIZED;
        }
        if (seg.length == 2) {
            return gateway();
        }
        switch (seg[2]) {
            case "validateapikey":
                return Response.json(200, "{}");
            case "directions":
                return directions(s, seg.length > 3 ? percentDecode(seg[3]) : null, q);
            case "distancematrix":
                return distanceMatrix(s, q.getOrDefault("graphId", seg.length > 3 ? percentDecode(seg[3]) : null), q);
            case "logPackage":
                if (!method.equals("POST")) {
                    return Response.json(405, "");
                }
                logPackages.add(body);
                return Response.json(200, "{}");
            case "booking": {
                StringBuilder sub = new StringBuilder();
                for (int i = 3; i < seg.length; i++) {
                    sub.append('/').append(seg[i]);
                }
                BookingStore.Reply reply = s.bookings.handle(method, sub.toString(), q, body);
                return Response.json(reply.status, reply.body);
            }
            default:
                return notFound(path);
        }
    }

    private Response gateway() {
        JsonObject g = new JsonObject();
        JsonArray urls = new JsonArray();
        urls.add(url());
        g.add("backendUrls", urls);
        g.add("authClients", new JsonArray());
        g.addProperty("authRequired", false);
        return Response.json(g);
    }

    // ---------------------------------------------------------------- sync

    private Response sync(String name, Map<String, String> q) {
        Solution s = solution(q.get("solutionId"));
        if (s == null) {
            return UNAUTHORIZED;
        }
        if (failingSync.containsKey(name)) {
            return Response.json(failingSync.get(name), "{}");
        }
        switch (name) {
            case "solutions":
                return Response.json(200, s.json.get("solution"));
            case "appconfig":
            case "venues":
            case "buildings":
            case "categories":
            case "appuserroles":
            case "dataset":
            case "graph":
            case "routelayer":
                return Response.json(200, s.json.getOrDefault(name + "." + q.get("lr"), s.json.get(name)));
            case "locations":
                return Response.json(locations(s, q.get("appUserRoleIds")));
            case "derivedgeometry":
                return Response.json(derivedGeometry(s, q.getOrDefault("geometryTypes", "")));
            case "displayrules":
                return Response.json(200, "[]");
            case "urlresources":
                return Response.json(urlResources(s));
            default:
                return notFound("/sync/" + name);
        }
    }

    /** Locations with restrictions are served only when one of their roles is asked for. */
    private static JsonArray locations(Solution s, String roleIds) {
        Set<String> roles = new HashSet<>();
        if (roleIds != null) {
            for (String r : roleIds.split(",")) {
                roles.add(r.trim());
            }
        }
        JsonArray out = new JsonArray();
        for (JsonElement e : s.locations) {
            JsonArray restrictions = e.getAsJsonObject().getAsJsonArray("restrictions");
            boolean allowed = restrictions == null || restrictions.isEmpty();
            for (int i = 0; !allowed && i < restrictions.size(); i++) {
                allowed = roles.contains(restrictions.get(i).getAsString());
            }
            if (allowed) {
                out.add(e);
            }
        }
        return out;
    }

    /**
     * Derived geometries of the asked types: "floorplan" = each floor's outline (id = floor id),
     * "extrusion" = each room's polygon and "wall" = each room's outline as a 0.2 m band
     * (id = location id).
     */
    private static JsonArray derivedGeometry(Solution s, String types) {
        Set<String> wanted = new HashSet<>(Arrays.asList(types.split("[,|;]")));
        JsonArray out = new JsonArray();
        if (wanted.contains("floorplan")) {
            for (JsonElement b : s.buildings) {
                for (Map.Entry<String, JsonElement> f : b.getAsJsonObject().getAsJsonObject("floors").entrySet()) {
                    JsonObject floor = f.getValue().getAsJsonObject();
                    out.add(derived(floor.get("id").getAsString(), "floorplan", floor.getAsJsonObject("geometry").deepCopy()));
                }
            }
        }
        for (JsonElement e : s.locations) {
            JsonObject loc = e.getAsJsonObject();
            JsonObject geometry = loc.getAsJsonObject("geometry");
            if (!"room".equals(loc.getAsJsonObject("properties").get("locationType").getAsString())
                    || !"Polygon".equals(geometry.get("type").getAsString())) {
                continue;
            }
            String id = loc.get("id").getAsString();
            if (wanted.contains("extrusion")) {
                out.add(derived(id, "extrusion", geometry.deepCopy()));
            }
            if (wanted.contains("wall")) {
                JsonArray outer = geometry.getAsJsonArray("coordinates").get(0).getAsJsonArray();
                JsonArray rings = new JsonArray();
                rings.add(outer.deepCopy());
                rings.add(inset(outer, 0.2));
                JsonObject wall = new JsonObject();
                wall.addProperty("type", "Polygon");
                wall.add("coordinates", rings);
                out.add(derived(id, "wall", wall));
            }
        }
        return out;
    }

    private static JsonObject derived(String id, String type, JsonObject geometry) {
        JsonObject d = new JsonObject();
        d.addProperty("id", id);
        d.addProperty("type", type);
        d.add("geometry", geometry);
        return d;
    }

    /** The ring moved the given metres towards its centre on each axis (exact for rectangles). */
    private static JsonArray inset(JsonArray ring, double metres) {
        double cLng = 0, cLat = 0;
        int n = ring.size() - 1;
        for (int i = 0; i < n; i++) {
            cLng += ring.get(i).getAsJsonArray().get(0).getAsDouble() / n;
            cLat += ring.get(i).getAsJsonArray().get(1).getAsDouble() / n;
        }
        double dLat = metres / 111320.0;
        double dLng = metres / (111320.0 * Math.cos(Math.toRadians(cLat)));
        JsonArray out = new JsonArray();
        for (JsonElement c : ring) {
            double lng = c.getAsJsonArray().get(0).getAsDouble();
            double lat = c.getAsJsonArray().get(1).getAsDouble();
            JsonArray p = new JsonArray();
            p.add(lng + Math.signum(cLng - lng) * dLng);
            p.add(lat + Math.signum(cLat - lat) * dLat);
            out.add(p);
        }
        return out;
    }

    /** The sync-resources list: the JSON URLs as the SDK builds them, the images and one tile zip. */
    private JsonObject urlResources(Solution s) {
        String id = s.id;
        String lang = s.defaultLanguage();
        String base = "?solutionId=" + id + "&lr=" + lang + "&v=5";
        List<String> jsonUrls = new ArrayList<>();
        jsonUrls.add(API_HOST + "/sync/solutions?solutionId=" + id + "&v=5");
        for (String name : new String[]{"appconfig", "venues", "buildings", "categories", "appuserroles", "locations", "graph", "routelayer"}) {
            jsonUrls.add(API_HOST + "/sync/" + name + base);
        }
        jsonUrls.add(API_HOST + "/sync/dataset?solutionId=" + id + "&v=5");
        List<String> modules = s.modules();
        long jsonSize = 0;
        for (String f : JSON_FILES) {
            jsonSize += s.json.get(f).length();
        }
        String[][] geometryModules = {{"floorplan", "floorplan"}, {"3dwalls", "wall"}, {"3dextrusions", "extrusion"}};
        for (String[] gm : geometryModules) {
            if (modules.contains(gm[0])) {
                jsonUrls.add(API_HOST + "/sync/derivedgeometry?solutionId=" + id + "&geometryTypes=" + gm[1] + "&v=5");
                jsonSize += derivedGeometry(s, gm[1]).toString().length();
            }
        }

        Set<String> images = new LinkedHashSet<>();
        for (String f : JSON_FILES) {
            collectImageUrls(JsonParser.parseString(s.json.get(f)), images);
        }
        long imageSize = 0;
        for (String u : images) {
            imageSize += Images.icon(u.substring(u.lastIndexOf('/') + 1)).length;
        }

        JsonArray groups = new JsonArray();
        groups.add(group("Json", jsonUrls, jsonSize));
        groups.add(group("Images", new ArrayList<>(images), imageSize));
        groups.add(group("ExternalImages", Collections.emptyList(), 0));
        groups.add(group("Tiles", List.of(API_HOST + "/tiles/" + id + "/1/tiles.zip"), s.tileZip().length));
        JsonObject out = new JsonObject();
        out.add("resources", groups);
        out.addProperty("totalEstimatedSize", jsonSize + imageSize + s.tileZip().length);
        return out;
    }

    private static void collectImageUrls(JsonElement e, Set<String> out) {
        if (e.isJsonObject()) {
            for (Map.Entry<String, JsonElement> m : e.getAsJsonObject().entrySet()) {
                collectImageUrls(m.getValue(), out);
            }
        } else if (e.isJsonArray()) {
            for (JsonElement c : e.getAsJsonArray()) {
                collectImageUrls(c, out);
            }
        } else if (e.isJsonPrimitive() && e.getAsJsonPrimitive().isString()) {
            String v = e.getAsString();
            if (v.startsWith(API_HOST + "/images/")) {
                out.add(v);
            }
        }
    }

    private static JsonObject group(String type, List<String> urls, long size) {
        JsonObject g = new JsonObject();
        g.addProperty("type", type);
        g.add("urls", Geo.strings(urls));
        g.addProperty("estimatedSize", size);
        return g;
    }

    // ---------------------------------------------------------------- tiles

    /** {id}/{version}/tiles.zip or {id}/{version}/{style}/l{floor}/z{z}/x{x}/y{y}.png */
    private Response tiles(String[] p) {
        Solution s = p.length > 0 ? solution(p[0]) : null;
        if (s == null) {
            return notFound("tiles");
        }
        if (p.length == 3 && p[2].equals("tiles.zip")) {
            return new Response(200, s.tileZip(), "application/zip");
        }
        if (p.length == 7 && p[3].startsWith("l") && p[4].startsWith("z") && p[5].startsWith("x")
                && p[6].startsWith("y") && p[6].endsWith(".png")) {
            try {
                int floor = Integer.parseInt(p[3].substring(1));
                int z = Integer.parseInt(p[4].substring(1));
                int x = Integer.parseInt(p[5].substring(1));
                int y = Integer.parseInt(p[6].substring(1, p[6].length() - 4));
                return new Response(200, Images.tile(floor, z, x, y), "image/png");
            } catch (NumberFormatException e) {
                return notFound("tile");
            }
        }
        return notFound("tile");
    }

    // ---------------------------------------------------------------- routing

    private static IndoorRouter router(Solution s, String graphId) {
        return graphId == null ? null : s.routers.get(graphId.toLowerCase(Locale.ROOT));
    }

    private static Response directions(Solution s, String graphId, Map<String, String> q) {
        IndoorRouter router = router(s, graphId);
        if (router == null) {
            return notFound("graph " + graphId);
        }
        double[] origin = IndoorRouter.parsePoint(q.get("origin"));
        double[] destination = IndoorRouter.parsePoint(q.get("destination"));
        if (origin == null || destination == null) {
            JsonObject o = new JsonObject();
            o.addProperty("status", "INVALID_REQUEST");
            o.addProperty("error_message", "origin and destination must be lat,lng[,level]");
            return Response.json(400, o.toString());
        }
        List<String> avoid = q.containsKey("avoid") ? Arrays.asList(q.get("avoid").split(",")) : Collections.emptyList();
        return Response.json(router.directions(origin, destination, IndoorRouter.avoidedHighways(avoid), q.get("mode")));
    }

    private static Response distanceMatrix(Solution s, String graphId, Map<String, String> q) {
        IndoorRouter router = router(s, graphId);
        if (router == null) {
            return notFound("graph " + graphId);
        }
        List<String> originText = new ArrayList<>();
        List<String> destinationText = new ArrayList<>();
        List<double[]> origins = points(q.get("origins"), originText);
        List<double[]> destinations = points(q.get("destinations"), destinationText);
        if (origins == null || destinations == null || origins.isEmpty() || destinations.isEmpty()) {
            JsonObject o = new JsonObject();
            o.addProperty("status", "INVALID_REQUEST");
            o.addProperty("error_message", "origins and destinations must be lat,lng[,level]|...");
            return Response.json(400, o.toString());
        }
        return Response.json(router.matrix(origins, destinations, originText, destinationText));
    }

    private static List<double[]> points(String s, List<String> texts) {
        if (s == null) {
            return null;
        }
        List<double[]> out = new ArrayList<>();
        for (String part : s.split("\\|")) {
            double[] p = IndoorRouter.parsePoint(part);
            if (p == null) {
                return null;
            }
            out.add(p);
            texts.add(part);
        }
        return out;
    }
}
