// Stand-in for the SDK's backend: REST API, realtime database (Firebase REST shape), media store and emoji images.
package io.ralvovik.sdk.stub;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.NullNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Serves the apps of apps.json and the tree of database.json from a data directory, by default
 * stubs/data or the "backend.data" system property. Posted situations, id counters and media
 * live in memory.
 */
public class BackendServer implements HttpHandler {
    private static final long ID_RANGE_SIZE = 1000;
    private static final String APP_ID_HEADER = "Ralvovik-ApplicationID";
    private static final String CLIENT_KEY_HEADER = "Ralvovik-ClientKey";

    static final ObjectMapper MAPPER = new ObjectMapper();

    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final String baseUrl;
    private final JsonNode apps;
    private final JsonNode database;
    private final MediaStore mediaStore;
    private final AtomicLong tokenCounter = new AtomicLong();
    private final Map<String, Long> nextIds = new HashMap<>();
    private final Map<String, JsonNode> situations = new ConcurrentHashMap<>();

    private BackendServer(int port, File dataDir) throws IOException {
        apps = MAPPER.readTree(new File(dataDir, "apps.json"));
        database = MAPPER.readTree(new File(dataDir, "database.json"));
        mediaStore = new MediaStore(apps, new File(dataDir, "emoji.png"));
        InetAddress loopback = InetAddress.getLoopbackAddress();
        server = HttpServer.create(new InetSocketAddress(loopback, port), 0);
        server.createContext("/", this);
        server.setExecutor(executor);
        baseUrl = "http://" + loopback.getHostName() + ":" + server.getAddress().getPort();
    }

    /**
     * Port 0 picks a free port.
     */
    public static BackendServer start(int port) throws IOException {
        BackendServer backendServer = new BackendServer(port, new File(System.getProperty("backend.data", "stubs/data")));
        backendServer.server.start();
        return backendServer;
    }

    public String baseUrl() {
        return baseUrl;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /**
     * Arguments: port (default 0), then the data directory.
     */
    public static void main(String[] args) throws IOException {
        if (args.length > 1) {
            System.setProperty("backend.data", args[1]);
        }
        System.out.println(start(args.length > 0 ? Integer.parseInt(args[0]) : 0).baseUrl());
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath();
            String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            if (path.startsWith("/v1/") || path.startsWith("/v2/")) {
                api(exchange, method, path);
            } else if (exchange.getRequestHeaders().containsKey("X-Amz-Target")) {
                mediaStore.identity(exchange);
            } else if (path.endsWith(".json") && "GET".equals(method) && (authorization == null || !authorization.startsWith("AWS"))) {
                // The tree is the one read at start and never changes, and only GET reaches it,
                // whereas the Firebase REST API also writes with PUT, PATCH, POST and DELETE,
                // which this routing sends to the media store instead.
                JsonNode node = database;
                // Query parameters such as shallow or orderBy are ignored, so the whole subtree
                // comes back unfiltered, unlike the Firebase REST API.
                for (String key : path.substring(0, path.length() - ".json".length()).split("/")) {
                    // A numeric key into a JSON array finds nothing, since path(String) on an
                    // array node gives a missing node, so null is served where Firebase would give
                    // the element.
                    node = key.isEmpty() ? node : node.path(key);
                }
                sendJson(exchange, 200, node.isMissingNode() ? NullNode.getInstance() : node);
            } else {
                mediaStore.object(exchange, method, path.substring(1), authorization);
            }
        } catch (Exception e) {
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes("UTF-8"));
        } finally {
            exchange.close();
        }
    }

    private void api(HttpExchange exchange, String method, String path) throws IOException {
        Headers headers = exchange.getRequestHeaders();
        String appId = headers.getFirst(APP_ID_HEADER);
        JsonNode app = appId == null ? null : apps.path("apps").get(appId);
        if (app == null || !app.path("client_key").asText().equals(headers.getFirst(CLIENT_KEY_HEADER))) {
            sendJson(exchange, 401, error("unknown application id or client key"));
            return;
        }
        ObjectNode answer = MAPPER.createObjectNode();
        if ("GET".equals(method) && path.equals("/v2/admin/apps/firebase-settings")) {
            ObjectNode settings = app.path("settings").deepCopy();
            ((ObjectNode) settings.path("project_info")).put("firebase_url", baseUrl);
            answer.put("application_id", appId);
            answer.putObject("config").put("encoded_settings", Base64.getEncoder().encodeToString(MAPPER.writeValueAsBytes(settings)));
        } else if ("POST".equals(method) && path.equals("/v2/admin/tenants/login")) {
            answer.put("application_id", appId);
            answer.put("client_key", app.path("client_key").asText());
            answer.put("id_token", "login." + appId + "." + tokenCounter.incrementAndGet());
        } else if ("POST".equals(method) && path.equals("/v2/admin/tenants/firebase-auth-token")) {
            JsonNode request = MAPPER.readTree(exchange.getRequestBody());
            if (!request.path("id_token").asText().startsWith("login." + appId + ".")) {
                sendJson(exchange, 401, error("id_token was not issued for " + appId));
                return;
            }
            answer.put("id_token", "custom." + appId + "." + tokenCounter.incrementAndGet());
            answer.put("expires_in", 3600);
            answer.put("token_type", "Bearer");
        } else if ("GET".equals(method) && path.equals("/v2/uniqueidrange")) {
            long lowerBound;
            synchronized (nextIds) {
                lowerBound = nextIds.containsKey(appId) ? nextIds.get(appId) : 1;
                nextIds.put(appId, lowerBound + ID_RANGE_SIZE);
            }
            answer.put("machine_id", app.path("machine_id").asInt());
            answer.put("lower_bound", lowerBound);
            answer.put("upper_bound", lowerBound + ID_RANGE_SIZE - 1);
        } else if ("GET".equals(method) && path.equals("/v2/places") && app.path("places").size() > 0) {
            answer = featureCollection(app.path("places"), 0, 0, Double.POSITIVE_INFINITY);
        } else if ("GET".equals(method) && path.equals("/v1/places/nearby")) {
            Map<String, String> query = new HashMap<>();
            for (String pair : exchange.getRequestURI().getRawQuery().split("&")) {
                String[] keyValue = pair.split("=", 2);
                query.put(keyValue[0], keyValue.length > 1 ? URLDecoder.decode(keyValue[1], "UTF-8") : "");
            }
            answer = featureCollection(app.path("places"), Double.parseDouble(query.get("lat")),
                    Double.parseDouble(query.get("lng")), Double.parseDouble(query.get("radius")));
        } else if ("POST".equals(method) && path.equals("/v2/situations")) {
            JsonNode situation = MAPPER.readTree(exchange.getRequestBody());
            String id = situation.path("mediaJSON").path("id").asText();
            if (id.isEmpty()) {
                sendJson(exchange, 400, error("mediaJSON.id missing"));
                return;
            }
            situations.put(appId + "/" + id, situation);
            answer.put("id", id);
        } else if ("GET".equals(method) && path.startsWith("/v2/situations/") && situations.containsKey(appId + path.substring(14))) {
            sendJson(exchange, 200, situations.get(appId + path.substring(14)));
            return;
        } else {
            sendJson(exchange, 404, error("not found: " + method + " " + path));
            return;
        }
        sendJson(exchange, 200, answer);
    }

    /**
     * Places within radius metres of lat/lng, nearest first; coordinates are [lng, lat].
     */
    private static ObjectNode featureCollection(JsonNode places, final double lat, final double lng, double radius) {
        List<JsonNode> near = new ArrayList<>();
        for (JsonNode place : places) {
            if (distanceMetres(place, lat, lng) <= radius) {
                near.add(place);
            }
        }
        near.sort((a, b) -> Double.compare(distanceMetres(a, lat, lng), distanceMetres(b, lat, lng)));
        ObjectNode collection = MAPPER.createObjectNode().put("type", "FeatureCollection");
        ArrayNode features = collection.putArray("features");
        for (JsonNode place : near) {
            ObjectNode feature = features.addObject().put("type", "Feature");
            ObjectNode properties = feature.putObject("properties");
            properties.put("id", place.path("id").asText()).put("name", place.path("name").asText());
            properties.set("categories", place.path("categories"));
            feature.putObject("geometry").put("type", "Point").putArray("coordinates")
                    .add(place.path("lng").asDouble()).add(place.path("lat").asDouble());
        }
        return collection;
    }

    private static double distanceMetres(JsonNode place, double lat, double lng) {
        double lat1 = Math.toRadians(lat);
        double lat2 = Math.toRadians(place.path("lat").asDouble());
        double dLng = Math.toRadians(place.path("lng").asDouble() - lng);
        double a = Math.pow(Math.sin((lat2 - lat1) / 2), 2) + Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(a));
    }

    private static JsonNode error(String message) {
        return MAPPER.createObjectNode().put("error", message);
    }

    private static void sendJson(HttpExchange exchange, int status, JsonNode body) throws IOException {
        send(exchange, status, "application/json", MAPPER.writeValueAsBytes(body));
    }

    static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        if (contentType != null) {
            exchange.getResponseHeaders().set("Content-Type", contentType);
        }
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            exchange.getResponseBody().write(body);
        }
    }

    static byte[] readAll(InputStream inputStream) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = inputStream.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
