// Stand-in for the remote weather service that the app's Retrofit services call (see the class comment).
package com.ralsalia.simplelauncher.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Stand-in for the remote weather service (api.accuweather.com) that ApiClient's services call,
 * which this machine can't reach. An HTTP server on the loopback address answering the two
 * endpoints from a data file, read again on every request:
 * GET /locations/v1/cities/geoposition/search.json?q=lat,lon gives the "city" of the entry
 * nearest to the position, and GET /currentconditions/v1/{Key}.json gives the "current" array of
 * the entry whose city has that Key (404 for an unknown Key).
 * Data file: {"cities":[{"lat":..,"lon":..,"city":{"Key":..,"LocalizedName":..,...},
 * "current":[{"WeatherText":..,"WeatherIcon":..,"Temperature":{"Metric":{"Value":..}}}]}]}.
 * Run: java ...WeatherStandInServer DATA_FILE [PORT], then ApiClient.setBaseUrl(the printed URL).
 */
public class WeatherStandInServer {
    private static final String CITY_PATH = "/locations/v1/cities/geoposition/search.json";
    private static final String CONDITIONS_PATH = "/currentconditions/v1/";

    private final File dataFile;
    private HttpServer server;

    public WeatherStandInServer(File dataFile) {
        this.dataFile = dataFile;
    }

    /**
     * Starts on the loopback address (port 0 picks a free one) and returns the base URL.
     */
    public String start(int port) throws IOException {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        server = HttpServer.create(new InetSocketAddress(loopback, port), 0);
        server.createContext(CITY_PATH, this::city);
        server.createContext(CONDITIONS_PATH, this::conditions);
        server.start();
        String host = loopback.getHostAddress();
        if (host.contains(":")) {
            host = "[" + host + "]";
        }
        return "http://" + host + ":" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private JsonArray cities() throws IOException {
        try (Reader reader = new InputStreamReader(Files.newInputStream(dataFile.toPath()), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(reader).getAsJsonObject().getAsJsonArray("cities");
        }
    }

    private void city(HttpExchange exchange) throws IOException {
        String q = null;
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (pair.startsWith("q=")) {
                q = URLDecoder.decode(pair.substring(2), "UTF-8");
            }
        }
        String[] position = q == null ? new String[0] : q.split(",");
        if (position.length != 2) {
            send(exchange, 400, "{\"Message\":\"q must be lat,lon\"}");
            return;
        }
        double lat;
        double lon;
        try {
            lat = Double.parseDouble(position[0].trim());
            lon = Double.parseDouble(position[1].trim());
        } catch (NumberFormatException e) {
            send(exchange, 400, "{\"Message\":\"q must be lat,lon\"}");
            return;
        }
        JsonObject nearest = null;
        double best = Double.MAX_VALUE;
        for (JsonElement element : cities()) {
            JsonObject entry = element.getAsJsonObject();
            double d = distance(lat, lon, entry.get("lat").getAsDouble(), entry.get("lon").getAsDouble());
            if (d < best) {
                best = d;
                nearest = entry;
            }
        }
        if (nearest == null) {
            send(exchange, 404, "{\"Message\":\"no city\"}");
        } else {
            send(exchange, 200, nearest.get("city").toString());
        }
    }

    private void conditions(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring(CONDITIONS_PATH.length());
        String key = name.endsWith(".json") ? name.substring(0, name.length() - 5) : name;
        for (JsonElement element : cities()) {
            JsonObject entry = element.getAsJsonObject();
            if (key.equals(entry.getAsJsonObject("city").get("Key").getAsString())) {
                send(exchange, 200, entry.get("current").toString());
                return;
            }
        }
        send(exchange, 404, "{\"Message\":\"unknown location key\"}");
    }

    /**
     * Great-circle distance in radians.
     */
    private static double distance(double lat1, double lon1, double lat2, double lon2) {
        double p1 = Math.toRadians(lat1);
        double p2 = Math.toRadians(lat2);
        double a = Math.pow(Math.sin((p2 - p1) / 2), 2)
                + Math.cos(p1) * Math.cos(p2) * Math.pow(Math.sin(Math.toRadians(lon2 - lon1) / 2), 2);
        return 2 * Math.asin(Math.min(1, Math.sqrt(a)));
    }

    private static void send(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        WeatherStandInServer server = new WeatherStandInServer(new File(args[0]));
        System.out.println(server.start(args.length > 1 ? Integer.parseInt(args[1]) : 0));
    }
}
