// Stand-in servers (stubs/server): the small helpers the taxi, payment and geocoder stand-ins share:
// reading a request's query and JSON body, answering JSON, distances and the server's time text.
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

final class Http {

    private Http() {
    }

    /** The decoded query parameters; a repeated key keeps its last value. */
    static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> params = new LinkedHashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw == null || raw.isEmpty())
            return params;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return params;
    }

    static JsonObject json(Map<String, String> map) {
        JsonObject json = new JsonObject();
        map.forEach(json::addProperty);
        return json;
    }

    /** The JSON object in the body; an empty object for an empty body or anything but an object. */
    static JsonObject body(HttpExchange exchange) throws IOException {
        String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
        if (text.isEmpty())
            return new JsonObject();
        try {
            JsonElement json = JsonParser.parseString(text);
            return json.isJsonObject() ? json.getAsJsonObject() : new JsonObject();
        } catch (RuntimeException e) {
            return new JsonObject();
        }
    }

    /** Answers with the JSON, or with no body at all when json is null (204 and the like). */
    static void send(HttpExchange exchange, int status, JsonElement json) throws IOException {
        if (json == null) {
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
            return;
        }
        byte[] bytes = json.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Great-circle distance in kilometres (haversine). */
    static double km(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 6371.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /** The server's time text, yyyyMMddHHmmss in the local zone. */
    static String time(long millis) {
        return new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date(millis));
    }

    /** The same JSON with every object key turned from camelCase to snake_case. */
    static JsonElement snake(JsonElement json) {
        if (json == null || json.isJsonPrimitive() || json.isJsonNull())
            return json;
        if (json.isJsonArray()) {
            JsonArray array = new JsonArray();
            for (JsonElement item : json.getAsJsonArray())
                array.add(snake(item));
            return array;
        }
        JsonObject object = new JsonObject();
        for (Map.Entry<String, JsonElement> entry : json.getAsJsonObject().entrySet())
            object.add(entry.getKey().replaceAll("([a-z0-9])([A-Z])", "$1_$2").toLowerCase(Locale.US), snake(entry.getValue()));
        return object;
    }

    static String str(JsonObject json, String key) {
        JsonElement value = json != null ? json.get(key) : null;
        return value != null && value.isJsonPrimitive() ? value.getAsString() : null;
    }

    static double num(JsonObject json, String key, double fallback) {
        try {
            String text = str(json, key);
            return text != null && !text.isEmpty() ? Double.parseDouble(text) : fallback;
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    static boolean bool(JsonObject json, String key) {
        return "true".equalsIgnoreCase(str(json, key));
    }

    static JsonObject obj(Object... keysAndValues) {
        JsonObject json = new JsonObject();
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
            Object value = keysAndValues[i + 1];
            String key = String.valueOf(keysAndValues[i]);
            if (value instanceof JsonElement)
                json.add(key, (JsonElement) value);
            else if (value instanceof Number)
                json.addProperty(key, (Number) value);
            else if (value instanceof Boolean)
                json.addProperty(key, (Boolean) value);
            else if (value != null)
                json.addProperty(key, String.valueOf(value));
        }
        return json;
    }

    /** Rounded to hundredths of the currency unit. */
    static double money(double sum) {
        return Math.round(sum * 100) / 100.0;
    }
}
