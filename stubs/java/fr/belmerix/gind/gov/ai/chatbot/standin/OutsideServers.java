/*
 * Stand-in for the outside servers GovChatbot talks to, as one small program on one local port
 * (STANDIN_PORT, default 8090, bound to 127.0.0.1):
 * - a language model answering as Ollama (POST /api/chat) and as OpenAI (POST /v1/chat/completions,
 *   POST /v1/images/generations, whose pictures are blank PNGs served from /files/blank.png);
 * - Google Maps: Places text search, details and photo, Geocoding, Directions, Roads snap to roads;
 * - Nominatim search (/search.php) and Unsplash random photo (/photos/random/).
 * Answers are made from the request and from the places of standin/gazetteer.json. The service
 * reaches it through OPENAI_BASE_URL=http://127.0.0.1:PORT/v1, GOOGLE_MAPS_BASE_URL,
 * NOMINATIM_BASE_URL and UNSPLASH_BASE_URL=http://127.0.0.1:PORT, and an Ollama container entry
 * whose url is http://127.0.0.1:PORT.
 */
package fr.belmerix.gind.gov.ai.chatbot.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

public class OutsideServers implements AutoCloseable {

    private final HttpServer server;
    private final ExecutorService executor;
    private final Gazetteer gazetteer;

    private OutsideServers(int port) throws Exception {
        gazetteer = Gazetteer.load();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        executor = Executors.newFixedThreadPool(8);
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts the stand-in on the port (0 picks a free one); close() stops it. */
    public static OutsideServers start(int port) throws Exception {
        return new OutsideServers(port);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    @Override
    public void close() {
        server.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) throws Exception {
        OutsideServers servers = start(Integer.parseInt(System.getenv().getOrDefault("STANDIN_PORT", "8090")));
        String base = "http://127.0.0.1:" + servers.port();
        System.out.println("Outside-server stand-in listening on " + base);
        System.out.println("  OPENAI_BASE_URL=" + base + "/v1  GOOGLE_MAPS_BASE_URL=" + base + "  NOMINATIM_BASE_URL=" + base + "  UNSPLASH_BASE_URL=" + base
                + "  (Ollama container url: " + base + ")");
        Runtime.getRuntime().addShutdownHook(new Thread(servers::close));
        Thread.currentThread().join();
    }

    /* ------------------------------------------------------------------ routing */

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = query(exchange.getRequestURI());
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if (path.endsWith("/") && path.length() > 1) {
                path = path.substring(0, path.length() - 1);
            }
            switch (path) {
                case "/api/chat" -> ollamaChat(exchange, new JSONObject(body));
                case "/v1/chat/completions", "/chat/completions" -> openAiChat(exchange, new JSONObject(body));
                case "/v1/images/generations", "/images/generations" -> openAiImages(exchange, new JSONObject(body));
                case "/files/blank.png" -> png(exchange, number(query.get("w"), 64), number(query.get("h"), 64));
                case "/maps/api/place/textsearch/json" -> textSearch(exchange, query);
                case "/maps/api/place/details/json" -> placeDetails(exchange, query);
                case "/maps/api/place/photo" -> placePhoto(exchange, query);
                case "/maps/api/geocode/json" -> geocode(exchange, query);
                case "/maps/api/directions/json" -> directions(exchange, query);
                case "/v1/snapToRoads" -> snapToRoads(exchange, query);
                case "/search.php", "/search" -> nominatim(exchange, query);
                case "/photos/random" -> unsplash(exchange, query);
                default -> json(exchange, 404, new JSONObject().put("error", "no stand-in for " + path));
            }
        } catch (Exception e) {
            e.printStackTrace();
            json(exchange, 500, new JSONObject().put("error", String.valueOf(e.getMessage())));
        } finally {
            exchange.close();
        }
    }

    private static Map<String, String> query(URI uri) {
        Map<String, String> res = new HashMap<>();
        String raw = uri.getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
                res.put(k, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return res;
    }

    private static int number(String text, int otherwise) {
        try {
            return Math.max(1, Math.min(Integer.parseInt(text), 2048));
        } catch (RuntimeException e) {
            return otherwise;
        }
    }

    private static void json(HttpExchange exchange, int status, Object body) throws IOException {
        send(exchange, status, "application/json; charset=utf-8", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Where the caller reached this server, for the URLs it hands out. */
    private String base(HttpExchange exchange) {
        String host = exchange.getRequestHeaders().getFirst("Host");
        return "http://" + (host != null ? host : "127.0.0.1:" + port());
    }

    private String blankUrl(HttpExchange exchange, int width, int height) {
        return base(exchange) + "/files/blank.png?w=" + width + "&h=" + height;
    }

    private static void png(HttpExchange exchange, int width, int height) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, width, height);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        send(exchange, 200, "image/png", out.toByteArray());
    }

    /* ------------------------------------------------------------------ language model */

    private void ollamaChat(HttpExchange exchange, JSONObject request) throws IOException {
        StringBuilder system = new StringBuilder();
        StringBuilder user = new StringBuilder();
        for (Object m : request.optJSONArray("messages", new JSONArray())) {
            JSONObject message = (JSONObject) m;
            ("system".equals(message.optString("role")) ? system : user).append(message.optString("content")).append('\n');
        }
        String content = ModelAnswer.answer(system.toString(), user.toString(), gazetteer);
        JSONObject response = new JSONObject()
                .put("model", request.optString("model", "stand-in"))
                .put("created_at", Instant.now().toString())
                .put("message", new JSONObject().put("role", "assistant").put("content", content))
                .put("done_reason", "stop")
                .put("done", true)
                .put("prompt_eval_count", tokens(system.toString() + user))
                .put("eval_count", tokens(content));
        // Ollama's /api/chat streams by default when "stream" is absent, but here an absent flag
        // gives one plain JSON answer; with "stream" true the whole answer still comes as a single
        // NDJSON line already marked done, not as many chunks.
        if (request.optBoolean("stream", false)) {
            send(exchange, 200, "application/x-ndjson", (response + "\n").getBytes(StandardCharsets.UTF_8));
        } else {
            json(exchange, 200, response);
        }
    }

    private void openAiChat(HttpExchange exchange, JSONObject request) throws IOException {
        StringBuilder system = new StringBuilder();
        StringBuilder user = new StringBuilder();
        for (Object m : request.optJSONArray("messages", new JSONArray())) {
            JSONObject message = (JSONObject) m;
            StringBuilder into = "system".equals(message.optString("role")) || "developer".equals(message.optString("role")) ? system : user;
            Object content = message.opt("content");
            if (content instanceof JSONArray parts) {
                for (Object p : parts) {
                    JSONObject part = (JSONObject) p;
                    if ("text".equals(part.optString("type"))) {
                        into.append(part.optString("text")).append('\n');
                    }
                }
            } else if (content instanceof String text) {
                into.append(text).append('\n');
            }
        }
        String content = ModelAnswer.answer(system.toString(), user.toString(), gazetteer);
        // A max_tokens limit cuts the answer as the server does, at about four characters a token.
        int limit = 4 * request.optInt("max_tokens", Integer.MAX_VALUE / 4);
        boolean cut = content.length() > limit;
        content = cut ? content.substring(0, limit) : content;
        int promptTokens = tokens(system.toString() + user);
        int completionTokens = tokens(content);
        json(exchange, 200, new JSONObject()
                .put("id", "chatcmpl-" + UUID.randomUUID())
                .put("object", "chat.completion")
                .put("created", Instant.now().getEpochSecond())
                .put("model", request.optString("model", "stand-in"))
                .put("choices", new JSONArray().put(new JSONObject()
                        .put("index", 0)
                        .put("message", new JSONObject().put("role", "assistant").put("content", content))
                        .put("finish_reason", cut ? "length" : "stop")))
                .put("usage", new JSONObject()
                        .put("prompt_tokens", promptTokens)
                        .put("completion_tokens", completionTokens)
                        .put("total_tokens", promptTokens + completionTokens)));
    }

    private void openAiImages(HttpExchange exchange, JSONObject request) throws IOException {
        String[] size = request.optString("size", "1024x1024").split("x");
        int width = number(size[0], 1024);
        int height = number(size.length > 1 ? size[1] : size[0], 1024);
        JSONArray data = new JSONArray();
        for (int i = 0; i < Math.max(1, request.optInt("n", 1)); i++) {
            // Each image is a URL to a blank white PNG of the requested size, served by this
            // program, instead of a picture generated from the prompt; the prompt is only echoed
            // back as revised_prompt.
            data.put(new JSONObject().put("url", blankUrl(exchange, width, height)).put("revised_prompt", request.optString("prompt")));
        }
        json(exchange, 200, new JSONObject().put("created", Instant.now().getEpochSecond()).put("data", data));
    }

    /**
     * Tokens are counted as whitespace-separated words, not with a model tokenizer, so the usage
     * counts in both chat answers are only rough.
     */
    private static int tokens(String text) {
        return text.isBlank() ? 0 : text.trim().split("\\s+").length;
    }

    /* ------------------------------------------------------------------ Google Maps */

    private static boolean keyMissing(HttpExchange exchange, Map<String, String> query) throws IOException {
        // Any non-blank key is accepted, whereas Google also rejects keys that are unknown or not
        // enabled for the API.
        if (query.getOrDefault("key", "").isBlank()) {
            json(exchange, 200, new JSONObject().put("status", "REQUEST_DENIED").put("error_message", "You must use an API key."));
            return true;
        }
        return false;
    }

    private JSONObject placeJson(HttpExchange exchange, Gazetteer.Place p) {
        return new JSONObject()
                .put("place_id", p.id)
                .put("name", p.name)
                .put("formatted_address", p.address)
                .put("vicinity", p.address)
                .put("types", new JSONArray(p.types))
                .put("icon", blankUrl(exchange, 24, 24))
                .put("business_status", "OPERATIONAL")
                .put("geometry", geometry(p))
                .put("photos", new JSONArray().put(new JSONObject()
                        .put("photo_reference", p.photoReference())
                        .put("width", 400)
                        .put("height", 300)
                        .put("html_attributions", new JSONArray())));
    }

    private static JSONObject geometry(Gazetteer.Place p) {
        return new JSONObject()
                .put("location", latLng(p.location))
                .put("location_type", "road".equals(p.kind) ? "GEOMETRIC_CENTER" : "APPROXIMATE")
                .put("viewport", new JSONObject().put("northeast", latLng(p.northeast)).put("southwest", latLng(p.southwest)));
    }

    private static JSONObject latLng(double[] point) {
        return new JSONObject().put("lat", point[0]).put("lng", point[1]);
    }

    private void textSearch(HttpExchange exchange, Map<String, String> query) throws IOException {
        if (keyMissing(exchange, query)) {
            return;
        }
        JSONArray results = new JSONArray();
        gazetteer.search(query.getOrDefault("query", "")).forEach(p -> results.put(placeJson(exchange, p)));
        json(exchange, 200, new JSONObject().put("status", results.isEmpty() ? "ZERO_RESULTS" : "OK").put("results", results).put("html_attributions", new JSONArray()));
    }

    private void placeDetails(HttpExchange exchange, Map<String, String> query) throws IOException {
        if (keyMissing(exchange, query)) {
            return;
        }
        Gazetteer.Place p = gazetteer.byId(query.getOrDefault("placeid", query.getOrDefault("place_id", "")));
        JSONObject response = new JSONObject().put("html_attributions", new JSONArray());
        if (p == null) {
            response.put("status", "NOT_FOUND");
        } else {
            JSONObject result = placeJson(exchange, p).put("url", base(exchange) + "/maps/place/" + p.id).put("address_components", new JSONArray());
            response.put("status", "OK").put("result", result);
        }
        json(exchange, 200, response);
    }

    private void placePhoto(HttpExchange exchange, Map<String, String> query) throws IOException {
        if (keyMissing(exchange, query)) {
            return;
        }
        if (gazetteer.byPhotoReference(query.getOrDefault("photoreference", "")) == null) {
            json(exchange, 404, new JSONObject().put("status", "NOT_FOUND"));
            return;
        }
        // Google's legacy Place Photo needs maxwidth or maxheight and answers with a redirect to
        // the image; here a missing size falls back to the other one or to 400 by 300, and the PNG
        // is sent directly with status 200.
        png(exchange, number(query.get("maxwidth"), number(query.get("maxheight"), 400)), number(query.get("maxheight"), number(query.get("maxwidth"), 300)));
    }

    private void geocode(HttpExchange exchange, Map<String, String> query) throws IOException {
        if (keyMissing(exchange, query)) {
            return;
        }
        List<Gazetteer.Place> places = new ArrayList<>();
        // Reverse geocoding by latlng is not handled. A request with neither place_id nor address
        // gets ZERO_RESULTS here, where Google answers INVALID_REQUEST.
        if (query.containsKey("place_id")) {
            Gazetteer.Place p = gazetteer.byId(query.get("place_id"));
            if (p != null) {
                places.add(p);
            }
        } else if (query.containsKey("address")) {
            places.addAll(gazetteer.search(query.get("address")));
        }
        JSONArray results = new JSONArray();
        for (Gazetteer.Place p : places) {
            results.put(new JSONObject()
                    .put("place_id", p.id)
                    .put("formatted_address", p.address)
                    .put("types", new JSONArray(p.types))
                    .put("geometry", geometry(p))
                    .put("address_components", new JSONArray()));
        }
        json(exchange, 200, new JSONObject().put("status", results.isEmpty() ? "ZERO_RESULTS" : "OK").put("results", results));
    }

    /** A point given as "lat,lng", or a place of the gazetteer named by its words. */
    private double[] where(String text) {
        String t = text.replaceFirst("^via:", "").trim();
        String[] parts = t.split(",");
        try {
            return new double[] {Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim())};
        } catch (RuntimeException notCoordinates) {
            List<Gazetteer.Place> places = gazetteer.search(t);
            return places.isEmpty() ? null : places.get(0).location;
        }
    }

    /** A route through origin, waypoints and destination, ten steps along each leg. */
    private void directions(HttpExchange exchange, Map<String, String> query) throws IOException {
        if (keyMissing(exchange, query)) {
            return;
        }
        List<double[]> stops = new ArrayList<>();
        stops.add(where(query.getOrDefault("origin", "")));
        if (query.containsKey("waypoints")) {
            for (String w : query.get("waypoints").split("\\|")) {
                // An optimize: entry is dropped and the stops keep their given order, so
                // waypoint_order stays empty. A stop that cannot be placed gives ZERO_RESULTS
                // here, where Google reports NOT_FOUND.
                if (!w.startsWith("optimize:")) {
                    stops.add(where(w));
                }
            }
        }
        stops.add(where(query.getOrDefault("destination", "")));
        if (stops.contains(null)) {
            json(exchange, 200, new JSONObject().put("status", "ZERO_RESULTS").put("routes", new JSONArray()).put("geocoded_waypoints", new JSONArray()));
            return;
        }
        List<double[]> path = new ArrayList<>();
        JSONArray legs = new JSONArray();
        double minLat = 90, minLng = 180, maxLat = -90, maxLng = -180;
        for (int i = 0; i + 1 < stops.size(); i++) {
            double[] a = stops.get(i);
            double[] b = stops.get(i + 1);
            for (int step = 0; step < 10; step++) {
                path.add(new double[] {a[0] + (b[0] - a[0]) * step / 10, a[1] + (b[1] - a[1]) * step / 10});
            }
            long metres = Math.round(Gazetteer.distance(a[0], a[1], b[0], b[1]));
            // Each leg is a straight line with no steps, and its distance is the gazetteer
            // distance, not a road distance. The duration assumes 8 m/s; for example, 960 m gives
            // 120 s, shown as 960/480+1 = 3 mins.
            legs.put(new JSONObject()
                    .put("start_location", latLng(a))
                    .put("end_location", latLng(b))
                    .put("distance", new JSONObject().put("value", metres).put("text", metres + " m"))
                    .put("duration", new JSONObject().put("value", metres / 8).put("text", (metres / 480 + 1) + " mins"))
                    .put("steps", new JSONArray()));
        }
        path.add(stops.get(stops.size() - 1));
        for (double[] p : path) {
            minLat = Math.min(minLat, p[0]);
            maxLat = Math.max(maxLat, p[0]);
            minLng = Math.min(minLng, p[1]);
            maxLng = Math.max(maxLng, p[1]);
        }
        JSONObject route = new JSONObject()
                .put("summary", "stand-in route")
                .put("legs", legs)
                .put("overview_polyline", new JSONObject().put("points", Gazetteer.encodePolyline(path)))
                .put("bounds", new JSONObject().put("northeast", latLng(new double[] {maxLat, maxLng})).put("southwest", latLng(new double[] {minLat, minLng})))
                .put("warnings", new JSONArray())
                .put("waypoint_order", new JSONArray());
        json(exchange, 200, new JSONObject().put("status", "OK").put("routes", new JSONArray().put(route)).put("geocoded_waypoints", new JSONArray()));
    }

    /** Each point of the path snaps to the nearest gazetteer road, answered with that road's route. */
    private void snapToRoads(HttpExchange exchange, Map<String, String> query) throws IOException {
        if (query.getOrDefault("key", "").isBlank()) {
            json(exchange, 403, new JSONObject().put("error", new JSONObject().put("code", 403).put("message", "The request is missing a valid API key.").put("status", "PERMISSION_DENIED")));
            return;
        }
        JSONArray snapped = new JSONArray();
        String[] points = query.getOrDefault("path", "").split("\\|");
        for (int i = 0; i < points.length; i++) {
            double[] p = where(points[i]);
            if (p == null) {
                continue;
            }
            Gazetteer.Place road = gazetteer.nearestRoad(p[0], p[1]);
            // Google moves each point onto a road near it. Here each point is replaced by the
            // whole stored route of the nearest gazetteer road, and only that route's first point
            // carries originalIndex. Named places are accepted as well as "lat,lng".
            List<double[]> onRoad = road == null ? List.of(p) : road.route;
            for (double[] q : onRoad) {
                JSONObject point = new JSONObject().put("location", new JSONObject().put("latitude", q[0]).put("longitude", q[1]));
                if (road != null) {
                    point.put("placeId", road.id);
                }
                if (q == onRoad.get(0)) {
                    point.put("originalIndex", i);
                }
                snapped.put(point);
            }
        }
        json(exchange, 200, new JSONObject().put("snappedPoints", snapped));
    }

    /* ------------------------------------------------------------------ Nominatim and Unsplash */

    private void nominatim(HttpExchange exchange, Map<String, String> query) throws IOException {
        JSONArray results = new JSONArray();
        for (Gazetteer.Place p : gazetteer.search(query.getOrDefault("q", ""))) {
            JSONObject place = new JSONObject()
                    .put("place_id", Math.abs(p.id.hashCode()))
                    .put("licence", "stand-in data")
                    .put("osm_type", "relation")
                    .put("lat", String.valueOf(p.location[0]))
                    .put("lon", String.valueOf(p.location[1]))
                    .put("class", "road".equals(p.kind) ? "highway" : "building".equals(p.kind) ? "building" : "boundary")
                    .put("type", p.kind)
                    .put("name", p.name)
                    .put("display_name", p.address)
                    .put("boundingbox", new JSONArray().put(String.valueOf(p.southwest[0])).put(String.valueOf(p.northeast[0]))
                            .put(String.valueOf(p.southwest[1])).put(String.valueOf(p.northeast[1])));
            if ("1".equals(query.get("polygon_geojson"))) {
                place.put("geojson", geoJson(p));
            }
            results.put(place);
        }
        json(exchange, 200, results);
    }

    /** The outline of a place as a Polygon, the route of a road as a LineString, else its location as a Point. */
    private static JSONObject geoJson(Gazetteer.Place p) {
        if (p.outline.isEmpty() && p.route.isEmpty()) {
            return new JSONObject().put("type", "Point").put("coordinates", new JSONArray().put(p.location[1]).put(p.location[0]));
        }
        JSONArray coordinates = new JSONArray();
        (p.route.isEmpty() ? p.ring() : p.route).forEach(q -> coordinates.put(new JSONArray().put(q[1]).put(q[0])));
        return p.route.isEmpty()
                ? new JSONObject().put("type", "Polygon").put("coordinates", new JSONArray().put(coordinates))
                : new JSONObject().put("type", "LineString").put("coordinates", coordinates);
    }

    private void unsplash(HttpExchange exchange, Map<String, String> query) throws IOException {
        if (query.getOrDefault("client_id", "").isBlank()) {
            json(exchange, 401, new JSONObject().put("errors", new JSONArray().put("OAuth error: The access token is invalid")));
            return;
        }
        String subject = query.getOrDefault("query", "");
        String id = String.join("-", Gazetteer.words(subject)) + "-" + UUID.randomUUID().toString().substring(0, 8);
        JSONObject urls = new JSONObject()
                .put("raw", blankUrl(exchange, 640, 480))
                .put("full", blankUrl(exchange, 640, 480))
                .put("regular", blankUrl(exchange, 320, 240))
                .put("small", blankUrl(exchange, 160, 120))
                .put("thumb", blankUrl(exchange, 64, 48));
        json(exchange, 200, new JSONObject()
                .put("id", id)
                .put("width", 640)
                .put("height", 480)
                .put("description", subject)
                .put("alt_description", subject)
                .put("urls", urls));
    }
}
