// Stand-in for the backend: a small HTTP server on loopback for tests and local runs. Its state is
// kept in memory, seeded from stubs/server/seed.json; every endpoint the app's requests call works
// on that state. Not part of the app.
package com.obromex.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Start with {@code new StubServer().start(0)} (0 = any free port), then point the session's "url"
 * preference at {@link #getUrl()}. Callers authenticate with an account's authKey in the X-Auth-Key
 * header (401 otherwise) and reach only the units listed in that account (403 otherwise).
 * Failures answer {"error":{"message":...}} with a 4xx status.
 */
public class StubServer {
    public static final Path DEFAULT_SEED = Paths.get("stubs/server/seed.json");
    private static final List<String> DAYS = Arrays.asList("monday", "tuesday", "wednesday", "thursday",
            "friday", "saturday", "sunday");

    private final JsonObject data;
    private final List<byte[]> uploadedLogs = new ArrayList<>();
    private File logDir;
    private HttpServer server;

    public StubServer() throws IOException {
        this(DEFAULT_SEED);
    }

    public StubServer(Path seed) throws IOException {
        data = JsonParser.parseString(new String(Files.readAllBytes(seed), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    public static void main(String[] args) throws IOException {
        StubServer stub = args.length > 1 ? new StubServer(Paths.get(args[1])) : new StubServer();
        stub.setLogDir(new File(args.length > 2 ? args[2] : "target/stub-logs"));
        stub.start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Stand-in server listening on " + stub.getUrl());
    }

    public StubServer start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    /** The live state (the seed's structure); read it under synchronized (server) while serving. */
    public JsonObject getData() {
        return data;
    }

    /** The bodies of the log zips uploaded so far, in order. */
    public synchronized List<byte[]> getUploadedLogs() {
        return new ArrayList<>(uploadedLogs);
    }

    /** Also writes each uploaded log zip into this folder, as "&lt;n&gt;-&lt;name&gt;". */
    public void setLogDir(File dir) {
        logDir = dir;
    }

    private static class HttpError extends RuntimeException {
        final int status;

        HttpError(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        JsonElement answer;
        try {
            byte[] body = exchange.getRequestBody().readAllBytes();
            synchronized (this) {
                JsonObject account = find("accounts", "authKey", exchange.getRequestHeaders().getFirst("X-Auth-Key"));
                if (account == null) {
                    throw new HttpError(401, "Unknown or missing auth key");
                }
                answer = route(exchange.getRequestMethod(), exchange.getRequestURI(), body, account);
            }
        } catch (HttpError e) {
            status = e.status;
            answer = error(e.getMessage());
        } catch (RuntimeException e) {
            status = 400;
            answer = error("Bad request: " + e);
        }
        byte[] out = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, out.length);
        try (OutputStream stream = exchange.getResponseBody()) {
            stream.write(out);
        }
    }

    private JsonElement route(String method, URI uri, byte[] body, JsonObject account) {
        String path = uri.getPath();
        Map<String, String> query = query(uri.getRawQuery());
        List<Long> ids = new ArrayList<>();
        Matcher m = Pattern.compile("/(\\d+)").matcher(path);
        while (m.find()) {
            ids.add(Long.parseLong(m.group(1)));
        }
        String endpoint = method + " " + path.replaceAll("/\\d+", "/#");
        if (endpoint.matches("\\w+ /vehicles/#.*")) {
            return vehicleRoute(endpoint.replaceFirst(" /vehicles/#", " "), unit(account, ids.get(0)), ids, query, body);
        }
        switch (endpoint) {
            case "GET /account/settings":
                return account.get("settings");
            case "GET /tags":
                return obj("status", "success", "tags", data.get("tags"));
            case "GET /tags/stats":
                return obj("categoriesStates", tagStats(account, query.get("from"), query.get("to")));
            case "GET /feedback":
                return obj("feedbackItems", data.get("feedback"));
            case "GET /geocode":
                return geocode(Double.parseDouble(query.get("lat")), Double.parseDouble(query.get("lng")));
            case "POST /logs":
                return storeLog(body, query.getOrDefault("name", "log.zip"));
            case "POST /accounts/#/events":
                if (ids.get(0) != account.get("id").getAsLong()) {
                    throw new HttpError(403, "Events can only be sent for the signed-in account");
                }
                if (!account.has("events")) {
                    account.add("events", new JsonArray());
                }
                account.getAsJsonArray("events").add(json(body));
                return obj("status", "success");
            case "GET /drivers/#/schedule":
                return schedule(driver(account, ids.get(0)));
            case "PUT /drivers/#/schedule":
                return updateSchedule(driver(account, ids.get(0)), json(body).getAsJsonObject());
            case "DELETE /cars/#/recalls/#":
                return deleteRecall(account, ids.get(0), ids.get(1));
            default:
                throw new HttpError(404, "No endpoint " + endpoint);
        }
    }

    /** The endpoints under /vehicles/{id}; rest is the method and what follows the id, ids as "#". */
    private JsonElement vehicleRoute(String rest, JsonObject unit, List<Long> ids, Map<String, String> query,
                                     byte[] body) {
        long unitId = ids.get(0);
        JsonObject trip = ids.size() > 1 ? trip(unitId, ids.get(1)) : null;
        switch (rest) {
            case "GET ":
                return obj("vehicle", unit);
            case "GET /driver": {
                JsonObject driver = find("drivers", "vehicleId", unitId);
                if (driver == null) {
                    throw new HttpError(404, "No driver is assigned to this vehicle");
                }
                return obj("driverInfo", driver);
            }
            case "GET /diagnostics": {
                JsonObject diagnostics = find("diagnostics", "vehicleId", unitId);
                return diagnostics != null ? diagnostics : error("No diagnostics for this vehicle");
            }
            case "GET /recalls":
                return recalls(unit);
            case "GET /boundaries":
                return obj("boundaries", filter("boundaries", "vehicleId", unitId));
            case "GET /limits": {
                if (!"all".equals(query.get("type"))) {
                    throw new HttpError(400, "Unknown limit type " + query.get("type"));
                }
                JsonObject limits = find("limits", "vehicleId", unitId);
                return obj("limits", limits != null ? limits : obj("destinations", new JsonArray()));
            }
            case "GET /trips": {
                boolean notMine = Boolean.parseBoolean(query.get("not_mine"));
                JsonArray trips = new JsonArray();
                for (JsonElement t : filter("trips", "vehicleId", unitId)) {
                    if (t.getAsJsonObject().get("notMine").getAsBoolean() == notMine) {
                        trips.add(t);
                    }
                }
                List<JsonElement> sorted = trips.asList();
                sorted.sort((a, b) -> Long.compare(b.getAsJsonObject().get("start").getAsLong(),
                        a.getAsJsonObject().get("start").getAsLong()));
                return obj("trips", trips);
            }
            case "GET /trips/#":
                return obj("trip", trip);
            case "GET /trips/#/alerts":
                return alerts(trip, query.get("tz"));
            case "PUT /trips/#/not_mine":
                trip.add("notMine", json(body).getAsJsonObject().get("notMine").getAsJsonPrimitive());
                return obj("status", "success", "trip", trip);
            case "PUT /trips/#/tag": {
                int tagId = json(body).getAsJsonObject().get("tagId").getAsInt();
                if (tagId != 0 && find("tags", "id", tagId) == null) {
                    return obj("status", "Unknown tag " + tagId);
                }
                trip.addProperty("tagId", tagId);
                return obj("status", "success");
            }
            default:
                throw new HttpError(404, "No vehicle endpoint " + rest.replaceFirst(" ", " /vehicles/#"));
        }
    }

    /** A unit of the signed-in account. */
    private JsonObject unit(JsonObject account, long id) {
        JsonObject unit = find("vehicles", "id", id);
        if (unit == null) {
            throw new HttpError(404, "No vehicle " + id);
        }
        if (!account.getAsJsonArray("units").contains(new JsonPrimitive(id))) {
            throw new HttpError(403, "Vehicle " + id + " is not in this account");
        }
        return unit;
    }

    private JsonObject driver(JsonObject account, long id) {
        JsonObject driver = find("drivers", "id", id);
        if (driver == null) {
            throw new HttpError(404, "No driver " + id);
        }
        unit(account, driver.get("vehicleId").getAsLong());
        return driver;
    }

    private JsonObject trip(long unitId, long id) {
        JsonObject trip = find("trips", "id", id);
        if (trip == null || trip.get("vehicleId").getAsLong() != unitId) {
            throw new HttpError(404, "No trip " + id + " for vehicle " + unitId);
        }
        return trip;
    }

    /** Trip count and rounded km per tag (0 = untagged) of the account's own trips starting in [from, to]. */
    private JsonArray tagStats(JsonObject account, String from, String to) {
        long start = from == null || from.isEmpty() ? Long.MIN_VALUE : Instant.parse(from).toEpochMilli();
        long end = to == null || to.isEmpty() ? Long.MAX_VALUE : Instant.parse(to).toEpochMilli();
        Map<Integer, double[]> stats = new TreeMap<>();
        for (JsonElement e : data.getAsJsonArray("trips")) {
            JsonObject trip = e.getAsJsonObject();
            long time = trip.get("start").getAsLong();
            if (account.getAsJsonArray("units").contains(trip.get("vehicleId")) && !trip.get("notMine").getAsBoolean()
                    && time >= start && time <= end) {
                double[] s = stats.computeIfAbsent(trip.get("tagId").getAsInt(), k -> new double[2]);
                s[0]++;
                s[1] += trip.get("distance").getAsDouble();
            }
        }
        JsonArray result = new JsonArray();
        stats.forEach((tag, s) -> result.add(obj("tagId", tag, "tripCount", (int) s[0], "distance", Math.round(s[1]))));
        return result;
    }

    /** The address of the known place nearest to the position, with its name and distance (m). */
    private JsonObject geocode(double lat, double lng) {
        JsonObject nearest = null;
        double best = Double.MAX_VALUE;
        for (JsonElement e : data.getAsJsonArray("places")) {
            JsonObject place = e.getAsJsonObject();
            double d = distance(lat, lng, place.get("latitude").getAsDouble(), place.get("longitude").getAsDouble());
            if (d < best) {
                best = d;
                nearest = place;
            }
        }
        if (nearest == null) {
            throw new HttpError(404, "No known places");
        }
        return obj("address", nearest.get("address"), "name", nearest.get("name"), "distance", Math.round(best));
    }

    /** Haversine distance in metres. */
    private static double distance(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(a));
    }

    /** The trip's driving events (points other than start and stop), titled with their time in tz. */
    private JsonObject alerts(JsonObject trip, String tz) {
        DateTimeFormatter format = DateTimeFormatter.ofPattern("HH:mm").withZone(tz != null ? ZoneId.of(tz) : ZoneOffset.UTC);
        JsonArray alerts = new JsonArray();
        for (JsonElement e : trip.getAsJsonArray("points")) {
            JsonObject point = e.getAsJsonObject().deepCopy();
            String type = point.get("type").getAsString();
            if (!type.equals("start") && !type.equals("stop")) {
                point.addProperty("title", point.get("title").getAsString() + " at "
                        + format.format(Instant.ofEpochMilli(point.get("time").getAsLong())));
                alerts.add(point);
            }
        }
        return obj("alertsSpec", obj("start", trip.get("start"), "end", trip.get("end"), "alerts", alerts));
    }

    /** Recalls are looked up by the car's VIN, so a car without one gets an error. */
    private JsonObject recalls(JsonObject unit) {
        if (unit.get("vin").getAsString().isEmpty()) {
            return error("This vehicle has no VIN, so its recalls cannot be looked up");
        }
        JsonArray current = new JsonArray();
        JsonArray history = new JsonArray();
        for (JsonElement e : filter("recalls", "carId", unit.get("vehicleId").getAsLong())) {
            ("history".equals(e.getAsJsonObject().get("status").getAsString()) ? history : current).add(e);
        }
        return obj("recalls", obj("current", current, "history", history));
    }

    private JsonObject deleteRecall(JsonObject account, long carId, long recallId) {
        boolean ownCar = false;
        for (JsonElement id : account.getAsJsonArray("units")) {
            ownCar |= find("vehicles", "id", id.getAsLong()).get("vehicleId").getAsLong() == carId;
        }
        JsonObject recall = find("recalls", "id", recallId);
        if (!ownCar || recall == null || recall.get("carId").getAsLong() != carId) {
            throw new HttpError(404, "No recall " + recallId + " for car " + carId);
        }
        data.getAsJsonArray("recalls").remove(recall);
        return obj("status", "success", "deleted", recallId);
    }

    /** The driver's schedule; one never set is "always_on". */
    private JsonObject schedule(JsonObject driver) {
        long driverId = driver.get("id").getAsLong();
        JsonObject schedule = find("schedules", "driverId", driverId);
        if (schedule == null) {
            schedule = obj("driverId", driverId, "mode", "always_on", "scheduleEnabled", false, "startTime", "",
                    "stopTime", "", "resumeTime", "", "days", new JsonArray());
        }
        return obj("status", obj("errorMessage", ""), "schedule", schedule);
    }

    /** Checks and keeps a schedule; a refused one leaves the kept schedule as it was. */
    private JsonObject updateSchedule(JsonObject driver, JsonObject schedule) {
        String problem = null;
        String mode = schedule.get("mode").getAsString();
        try {
            if (mode.equals("schedule")) {
                LocalTime.parse(schedule.get("startTime").getAsString());
                LocalTime.parse(schedule.get("stopTime").getAsString());
                if (schedule.getAsJsonArray("days").isEmpty()) {
                    problem = "A schedule needs at least one day";
                }
                for (JsonElement day : schedule.getAsJsonArray("days")) {
                    if (!DAYS.contains(day.getAsString())) {
                        problem = "Unknown day " + day.getAsString();
                    }
                }
            } else if (mode.equals("restart")) {
                DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssZ").parse(schedule.get("resumeTime").getAsString());
            } else if (!mode.equals("always_on")) {
                problem = "Unknown tracking mode " + mode;
            }
        } catch (RuntimeException e) {
            problem = "Invalid time: " + e.getMessage();
        }
        if (problem != null) {
            return obj("status", obj("errorMessage", problem));
        }
        long driverId = driver.get("id").getAsLong();
        schedule.addProperty("driverId", driverId);
        data.getAsJsonArray("schedules").remove(find("schedules", "driverId", driverId));
        data.getAsJsonArray("schedules").add(schedule);
        return obj("status", obj("errorMessage", ""), "schedule", schedule);
    }

    private JsonObject storeLog(byte[] zip, String name) {
        if (zip.length < 4 || zip[0] != 'P' || zip[1] != 'K') {
            throw new HttpError(400, "The upload is not a zip file");
        }
        uploadedLogs.add(zip);
        if (logDir != null) {
            try {
                Files.createDirectories(logDir.toPath());
                Files.write(new File(logDir, uploadedLogs.size() + "-" + new File(name).getName()).toPath(), zip);
            } catch (IOException e) {
                throw new HttpError(500, "Log not written: " + e);
            }
        }
        return obj("status", "success", "id", uploadedLogs.size(), "size", zip.length);
    }

    // JSON helpers

    private JsonObject find(String array, String field, Object value) {
        JsonArray found = filter(array, field, value);
        return found.isEmpty() ? null : found.get(0).getAsJsonObject();
    }

    private JsonArray filter(String array, String field, Object value) {
        JsonElement wanted = value == null ? JsonNull.INSTANCE : value instanceof String
                ? new JsonPrimitive((String) value) : new JsonPrimitive((Number) value);
        JsonArray result = new JsonArray();
        for (JsonElement e : data.getAsJsonArray(array)) {
            if (wanted.equals(e.getAsJsonObject().get(field))) {
                result.add(e);
            }
        }
        return result;
    }

    private static JsonObject obj(Object... keysAndValues) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            Object v = keysAndValues[i + 1];
            o.add((String) keysAndValues[i], v instanceof JsonElement ? (JsonElement) v : v instanceof String
                    ? new JsonPrimitive((String) v) : v instanceof Boolean ? new JsonPrimitive((Boolean) v)
                    : new JsonPrimitive((Number) v));
        }
        return o;
    }

    private static JsonObject error(String message) {
        return obj("error", obj("message", message));
    }

    private static JsonElement json(byte[] body) {
        return JsonParser.parseString(new String(body, StandardCharsets.UTF_8));
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> query = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                query.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return query;
    }
}
