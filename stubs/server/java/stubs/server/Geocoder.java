// Stand-in for the TM geoservice (TMGeoserviceApiService, tm_geoservice_url = http://127.0.0.1:18080/tmgeoservice/):
// "address" answers the nearest address of the data file's list to a point, "search" the addresses
// whose text holds the typed term, "timezone" the zone of the nearest city, however far. Addresses are
// {"kind": street|house|point, "city", "street", "house", "point", "lat", "lon"}.
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.time.Instant;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

final class Geocoder implements HttpHandler {

    static final String PREFIX = "/tmgeoservice/";
    /** No address is answered for a point further than this from every address of the list. */
    private static final double MAX_KM = 5;
    /** A street counts this much further than it is, for a house or a point near by names the place better. */
    private static final double STREET_KM = 0.3;

    private final Object lock;
    private final JsonObject data;
    private final List<JsonObject> received;

    Geocoder(Object lock, JsonObject data, List<JsonObject> received) {
        this.lock = lock;
        this.data = data;
        this.received = received;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestURI().getPath().substring(PREFIX.length());
        JsonObject query = Http.json(Http.query(exchange));
        synchronized (lock) {
            received.add(Http.obj("call", "geo " + method, "query", query.deepCopy()));
        }
        double lat = Http.num(query, "lat", 0), lon = Http.num(query, "lon", 0);
        switch (method) {
            case "address" -> {
                JsonObject nearest = nearest(lat, lon, data.getAsJsonArray("addresses"), MAX_KM);
                Http.send(exchange, 200, Http.obj("address", nearest));
            }
            case "timezone" -> {
                JsonArray cities = new JsonArray();
                data.getAsJsonArray("companies").forEach(company -> cities.addAll(company.getAsJsonObject().getAsJsonArray("cities")));
                JsonObject city = nearest(lat, lon, cities, Double.MAX_VALUE);
                String zone = city != null ? city.get("timezone").getAsString() : "UTC";
                Http.send(exchange, 200, Http.obj("timezone", zone, "offset", ZoneId.of(zone).getRules().getOffset(Instant.now()).getTotalSeconds() / 60));
            }
            case "search" -> Http.send(exchange, 200, Http.obj("addresses", search(query, lat, lon)));
            default -> Http.send(exchange, 404, Http.obj("error", "no such method " + method));
        }
    }

    private static double km(JsonObject place, double lat, double lon) {
        double[] p = TaxiOrders.point(place);
        return Http.km(lat, lon, p[0], p[1]);
    }

    /** The nearest place within maxKm (streets STREET_KM further); null when there is none. */
    private static JsonObject nearest(double lat, double lon, JsonArray places, double maxKm) {
        JsonObject best = null;
        double bestKm = maxKm;
        for (JsonElement element : places) {
            JsonObject place = element.getAsJsonObject();
            double km = km(place, lat, lon) + ("street".equals(Http.str(place, "kind")) ? STREET_KM : 0);
            if (km <= bestKm) {
                best = place;
                bestKm = km;
            }
        }
        return best;
    }

    /**
     * The addresses of the asked kinds whose street, house, point name or city holds the term; with
     * a street given, the houses of that street whose number starts with the term. Nearest to the
     * view point first when it is given.
     */
    private JsonArray search(JsonObject query, double lat, double lon) {
        String term = lower(Http.str(query, "term")), street = lower(Http.str(query, "street")), city = lower(Http.str(query, "city"));
        List<JsonObject> found = new ArrayList<>();
        for (JsonElement element : data.getAsJsonArray("addresses")) {
            JsonObject a = element.getAsJsonObject();
            String kind = Http.str(a, "kind");
            boolean match = street.isEmpty()
                    ? String.join(" ", lower(Http.str(a, "street")), lower(Http.str(a, "house")), lower(Http.str(a, "point")),
                    lower(Http.str(a, "city"))).contains(term)
                    : "house".equals(kind) && lower(Http.str(a, "street")).contains(street) && lower(Http.str(a, "house")).startsWith(term);
            if (match && !"false".equals(Http.str(query, "search_" + kind)) && lower(Http.str(a, "city")).contains(city))
                found.add(a);
        }
        if (lat != 0 || lon != 0)
            found.sort(Comparator.comparingDouble(address -> km(address, lat, lon)));
        JsonArray list = new JsonArray();
        found.stream().limit((long) Math.max(1, Http.num(query, "limit", 20))).forEach(list::add);
        return list;
    }

    private static String lower(String text) {
        return text == null ? "" : text.toLowerCase(Locale.ROOT).trim();
    }
}
