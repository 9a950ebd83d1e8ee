// Stand-in for the taxi server's order calls (part of the taxi_caller_api stand-in, see TaxiServer):
// cost estimates, order checks and creation, the order's states with its crew, updates, cancelling
// with a penalty, chat, payment details, feedback and photos, history, crew photos, the special
// transport bundles, the free cars and the cars offered to pick from. A price is the tariff of the
// crew type applied to the route's length (haversine over the addresses); the crew is the car the
// client picked, else the nearest free crew of that type. Each state request moves an
// order one step: new -> crew_assigned -> crew_at_place -> client_inside -> finished; a trip paid by
// card or Google Pay stops at calc_completed until the gateway has taken its payment.
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import stubs.server.TaxiServer.ApiError;
import stubs.server.TaxiServer.Call;

final class TaxiOrders {

    static final Set<String> METHODS = Set.of("calcOrderCostRequest", "checkCodeRequest", "getCreateOrderRequest",
            "getOrderStateRequest", "getMyOrdersRequest", "updateOrderRequest", "cancelOrderRequest",
            "clientFinishOrderRequest", "getFactOrderRouteRequest", "setOrderPaymentDetailsRequest", "feedBackRequest",
            "feedBackPhotoRequest", "getFeedBackPhotoRequest", "getOrdersHistoryRequest", "deleteOrderFromHistoryRequest",
            "getChatMessagesByOrderRequest", "sendChatMessageByOrderRequest", "setReadChatMessageIdRequest",
            "getCarPhotoRequest", "getDriverPhotoRequest", "getSybeRaTypesRequest", "findVehiclesForSybeRaRequest",
            "createSybeRaRequest", "getOrderBundlesRequest", "getOrdersByBundleRequest", "getOrderBundlesHistoryRequest",
            "cancelSybeRaRequest", "getCrewsCoordsRequest", "getRoadEventsRequest", "getOptimalCrewsRequest", "clientIsComingRequest",
            "getOrderCancelReasonsRequest", "getCancelOrderPenaltyRequest");

    static final int CANNOT_CREATE = 135;
    private static final Set<String> ACTIVE = Set.of("new", "crew_assigned", "crew_at_place", "client_inside");
    /** A pre-order does not move on while its time is further away than this. */
    private static final long PRE_ORDER_LEAD_MS = 20 * 60 * 1000;

    /** An order and what the server knows of it. */
    static final class Order {
        long id, clientId, created, started, finished;
        String phone, vtmKey, comment, sourceTime, recipientPhone, flightNumber, paymentType, cardId, cancelReason;
        int crewTypeId, crewId;
        boolean useBonus, clientDone, hiddenInHistory, clientComing;
        String state = "new";
        JsonArray addresses, attributes, track = new JsonArray();
        JsonObject crew, orderCost, feedback;
        double cost, tips, paidDeclared, paidByCard, bonusCharged, cashlessCharged;
        String paySystem, payStatus;
        final Map<Integer, String> photos = new TreeMap<>();
        final List<JsonObject> chat = new ArrayList<>();
    }

    /** A special transport bundle: the SybeRa the app shows and its orders (BundleItem). */
    static final class Bundle {
        JsonObject sybeRa, specialTransport;
        final JsonArray items = new JsonArray();
        String phone;
        long created, closed;
    }

    private final TaxiServer server;
    private final JsonObject data;
    final Map<Long, Order> orders = new LinkedHashMap<>();
    final Map<Long, Bundle> bundles = new LinkedHashMap<>();
    /** The client's list a crew is on ("favourite", "black"), per phone. */
    private final Map<String, Map<Integer, String>> favouriteKinds = new HashMap<>();
    private long nextOrderId = 1001, nextMessageId = 1, nextBundleId = 1;

    TaxiOrders(TaxiServer server) {
        this.server = server;
        this.data = server.data;
    }

    JsonElement dispatch(Call c) {
        return switch (c.name) {
            case "calcOrderCostRequest" -> calcCost(c);
            case "checkCodeRequest" -> {
                checkAttributes((int) c.id("crew_group_id"), array(c.body, "requirements"));
                yield Http.obj("can_create_order", true);
            }
            case "getCreateOrderRequest" -> create(c);
            case "getOrderStateRequest" -> state(advance(find(c)));
            case "getCrewsCoordsRequest" -> freeCrewsNear(c);
            case "getOptimalCrewsRequest" -> optimalCrews(c);
            case "getRoadEventsRequest" -> roadEventsNear(c);
            case "getMyOrdersRequest" -> myOrders(c);
            case "updateOrderRequest" -> update(c);
            case "cancelOrderRequest" -> cancel(c);
            case "getOrderCancelReasonsRequest" -> {
                JsonArray reasons = new JsonArray();
                activeOrder(c);
                data.getAsJsonArray("cancelReasons").forEach(name -> reasons.add(Http.obj("name", name)));
                yield Http.obj("reasons", reasons);
            }
            case "getCancelOrderPenaltyRequest" -> Http.obj("penalty", cancelPenalty(activeOrder(c)));
            case "clientIsComingRequest" -> {
                Order order = find(c);
                if (!"crew_at_place".equals(order.state))
                    throw new ApiError(TaxiServer.NOT_ALLOWED, "no car waits at the place");
                order.clientComing = true; // the driver waiting is told the client comes out
                yield new JsonObject();
            }
            case "clientFinishOrderRequest" -> {
                find(c).clientDone = true;
                yield new JsonObject();
            }
            case "getFactOrderRouteRequest" -> {
                JsonArray points = new JsonArray();
                if (orderOf(c.phone, c.id("order_id")) == null && bundleOrder(c.phone, c.id("order_id")) != null)
                    yield Http.obj("points", points); // a bundle's order: no track is kept
                for (double[] p : points(find(c).track))
                    points.add(Http.obj("lat", p[0], "lon", p[1]));
                yield Http.obj("points", points);
            }
            case "setOrderPaymentDetailsRequest" -> paymentDetails(c);
            case "feedBackRequest" -> feedback(c);
            case "feedBackPhotoRequest" -> {
                if (c.arg("photo") == null || c.id("number") <= 0)
                    throw new ApiError(TaxiServer.NOT_ALLOWED, "a photo and its number are needed");
                find(c).photos.put((int) c.id("number"), c.arg("photo"));
                yield new JsonObject();
            }
            case "getFeedBackPhotoRequest" -> Http.obj("photo", find(c).photos.get((int) c.id("number")));
            case "getOrdersHistoryRequest" -> history(c);
            case "deleteOrderFromHistoryRequest" -> {
                Order order = find(c);
                if (ACTIVE.contains(order.state))
                    throw new ApiError(TaxiServer.NOT_ALLOWED, "the order is not over yet");
                order.hiddenInHistory = true;
                yield new JsonObject();
            }
            case "getChatMessagesByOrderRequest" -> {
                JsonArray messages = new JsonArray();
                long count = c.id("count") > 0 ? c.id("count") : Long.MAX_VALUE;
                for (JsonObject message : find(c).chat)
                    if (message.get("id").getAsLong() > c.id("last_id") && messages.size() < count)
                        messages.add(message);
                yield Http.obj("messages", messages);
            }
            case "sendChatMessageByOrderRequest" -> {
                Order order = find(c);
                if (order.crew == null || !ACTIVE.contains(order.state) || c.arg("text") == null || c.arg("text").isBlank())
                    throw new ApiError(TaxiServer.NOT_ALLOWED, "no driver to write to, or nothing to write");
                yield Http.obj("message_id", addMessage(order, "CLIENT", c.arg("text")));
            }
            case "setReadChatMessageIdRequest" -> {
                for (JsonObject message : find(c).chat)
                    if (message.get("id").getAsLong() <= c.id("message_id") && "DRIVER".equals(Http.str(message, "senderType")))
                        message.addProperty("status", "READ");
                yield new JsonObject();
            }
            case "getCarPhotoRequest", "getDriverPhotoRequest" -> {
                JsonObject crew = byId("crews", "id", c.id("crew_id"));
                if (crew == null)
                    throw new ApiError(TaxiServer.NOT_FOUND, "no crew " + c.arg("crew_id"));
                String photo = Http.str(crew, c.name.equals("getCarPhotoRequest") ? "carPhoto" : "driverPhoto");
                yield Http.obj("photo", photo != null ? photo : "");
            }
            default -> bundles(c);
        };
    }

    //region Data
    private JsonObject byId(String list, String idKey, long id) {
        for (JsonElement element : data.getAsJsonArray(list))
            if (element.getAsJsonObject().get(idKey).getAsLong() == id)
                return element.getAsJsonObject();
        return null;
    }

    JsonObject tariff(int crewTypeId) {
        JsonObject type = byId("crewTypes", "id", crewTypeId);
        return type != null ? byId("tariffs", "id", type.get("tariffId").getAsLong()) : null;
    }

    private static JsonArray array(JsonObject json, String key) {
        JsonElement value = json != null ? json.get(key) : null;
        return value != null && value.isJsonArray() ? value.getAsJsonArray() : new JsonArray();
    }

    /** The point of an address given as lat/lon or latitude/longitude; null without one. */
    static double[] point(JsonElement element) {
        JsonObject address = element != null && element.isJsonObject() ? element.getAsJsonObject() : null;
        double lat = Http.num(address, "lat", Http.num(address, "latitude", 0));
        double lon = Http.num(address, "lon", Http.num(address, "longitude", 0));
        return lat == 0 && lon == 0 ? null : new double[]{lat, lon};
    }

    private static List<double[]> points(JsonArray addresses) {
        List<double[]> points = new ArrayList<>();
        for (JsonElement address : addresses)
            if (point(address) != null)
                points.add(point(address));
        return points;
    }

    private static JsonArray geoPoints(List<double[]> points) {
        JsonArray array = new JsonArray();
        points.forEach(p -> array.add(Http.obj("latitude", p[0], "longitude", p[1])));
        return array;
    }

    static double routeKm(List<double[]> points) {
        double km = 0;
        for (int i = 1; i < points.size(); i++)
            km += Http.km(points.get(i - 1)[0], points.get(i - 1)[1], points.get(i)[0], points.get(i)[1]);
        return km;
    }

    /** The app's addresses {title, subtitle, entrance, comment, lat, lon} as its Address model; those without a point left out. */
    private static JsonArray addresses(JsonArray in) {
        JsonArray out = new JsonArray();
        for (JsonElement element : in) {
            double[] p = point(element);
            JsonObject a = element.getAsJsonObject();
            if (p != null)
                out.add(Http.obj("title", Http.str(a, "title"), "subtitle", Http.str(a, "subtitle"), "entrance",
                        Http.str(a, "entrance"), "description", Http.str(a, "comment"), "latitude", p[0], "longitude", p[1]));
        }
        return out;
    }

    private static long parseTime(String text) {
        try {
            return new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).parse(text).getTime();
        } catch (ParseException | RuntimeException e) {
            return -1;
        }
    }

    private static String title(JsonArray addresses, int index) {
        return index >= 0 && index < addresses.size() ? Http.str(addresses.get(index).getAsJsonObject(), "title") : null;
    }
    //endregion

    //region Prices and crews
    /** Fails with 135 and the message the client sees for an unknown crew type or a requirement it does not offer. */
    private void checkAttributes(int crewTypeId, JsonArray attributes) {
        JsonObject type = byId("crewTypes", "id", crewTypeId);
        if (type == null)
            throw cannotCreate("There is no crew type " + crewTypeId, "CREW_GROUP");
        for (JsonElement element : attributes) {
            JsonObject requirement = byId("requirements", "requirementId", element.getAsJsonObject().get("id").getAsLong());
            if (requirement == null || !array(requirement, "crewGroups").contains(type.get("id")))
                throw cannotCreate((requirement != null ? requirement.get("name").getAsString() : "Requirement "
                        + element.getAsJsonObject().get("id")) + " is not offered in " + type.get("name").getAsString(), "ATTRIBUTES");
        }
    }

    private static ApiError cannotCreate(String message, String source) {
        return new ApiError(CANNOT_CREATE, message, Http.obj("can_create_order", false, "message", message, "error_source", source));
    }

    /** Boarding plus the tariff per km of the route plus the requirements' surcharges, at least the minimum, plus an accepted raise. */
    double price(int crewTypeId, List<double[]> points, JsonArray attributes) {
        JsonObject tariff = tariff(crewTypeId);
        double sum = Http.num(tariff, "boarding", 0) + Http.num(tariff, "perKm", 0) * routeKm(points), raise = 0;
        for (JsonElement element : attributes) {
            JsonObject attribute = element.getAsJsonObject();
            double surcharge = Http.num(byId("requirements", "requirementId", attribute.get("id").getAsLong()), "surcharge", 0);
            sum += attribute.has("num_value") ? surcharge * Http.num(attribute, "num_value", 0)
                    : Http.bool(attribute, "bool_value") ? surcharge : 0;
            if (accelerates(attribute)) // the raise the client accepts for a faster car, over the minimum
                raise += Http.num(attribute, "num_value", 0);
        }
        return Math.round(Math.max(Http.num(tariff, "minCost", 0), sum) + raise);
    }

    /** Whether the attribute is a requirement the data marks as an acceleration. */
    private boolean accelerates(JsonElement attribute) {
        return Http.bool(byId("requirements", "requirementId", attribute.getAsJsonObject().get("id").getAsLong()), "acceleration");
    }

    /** The free crews within the data's crewsRadiusKm of the lat and lon asked, nearest first. */
    private JsonElement freeCrewsNear(Call c) {
        double lat = Http.num(Http.obj("lat", c.arg("lat")), "lat", 0), lon = Http.num(Http.obj("lon", c.arg("lon")), "lon", 0);
        Set<Long> busy = busyCrews();
        List<JsonObject> near = new ArrayList<>();
        for (JsonElement crew : data.getAsJsonArray("crews"))
            if (!busy.contains(crew.getAsJsonObject().get("id").getAsLong())
                    && Http.km(lat, lon, point(crew)[0], point(crew)[1]) <= data.get("crewsRadiusKm").getAsDouble())
                near.add(crew.getAsJsonObject());
        near.sort(Comparator.comparingDouble(crew -> Http.km(lat, lon, point(crew)[0], point(crew)[1])));
        JsonArray list = new JsonArray();
        for (JsonObject crew : near) {
            JsonObject copy = crewCopy(crew);
            copy.addProperty("available", true);
            list.add(copy);
        }
        return Http.obj("crews", list);
    }

    /** The cars offered to pick from at the lat and lon asked: the free crews near it nearest first, the same by their rating, and the client's favourites among them, each with its time to come. */
    private JsonElement optimalCrews(Call c) {
        double lat = Http.num(Http.obj("lat", c.arg("lat")), "lat", 0), lon = Http.num(Http.obj("lon", c.arg("lon")), "lon", 0);
        JsonArray nearest = freeCrewsNear(c).getAsJsonObject().getAsJsonArray("crews"), mostRated = new JsonArray(), favourites = new JsonArray();
        List<JsonObject> rated = new ArrayList<>();
        for (JsonElement crew : nearest) {
            crew.getAsJsonObject().addProperty("etaMinutes", etaMinutes(point(crew), new double[]{lat, lon}));
            rated.add(crew.getAsJsonObject());
            if ("favourite".equals(favouriteKinds.getOrDefault(c.phone, Map.of()).get(crew.getAsJsonObject().get("id").getAsInt())))
                favourites.add(crew);
        }
        rated.sort(Comparator.comparingDouble((JsonObject crew) -> Http.num(crew, "rating", 0)).reversed());
        rated.forEach(mostRated::add);
        return Http.obj("nearest", nearest, "mostRated", mostRated, "favourites", favourites);
    }

    /** The data's road events within crewsRadiusKm of the lat and lon asked, each with its type. */
    private JsonElement roadEventsNear(Call c) {
        double lat = Http.num(Http.obj("lat", c.arg("lat")), "lat", 0), lon = Http.num(Http.obj("lon", c.arg("lon")), "lon", 0);
        JsonArray events = new JsonArray();
        for (JsonElement element : data.getAsJsonArray("roadEvents")) {
            JsonObject event = element.getAsJsonObject().deepCopy(), at = event.getAsJsonObject("location");
            if (Http.km(lat, lon, at.get("latitude").getAsDouble(), at.get("longitude").getAsDouble()) <= data.get("crewsRadiusKm").getAsDouble()) {
                event.add("type", byId("roadEventTypes", "id", event.remove("typeId").getAsLong()));
                events.add(event);
            }
        }
        return Http.obj("events", events);
    }

    /** The crews on an active order or an open bundle's item. */
    private Set<Long> busyCrews() {
        Set<Long> busy = new HashSet<>();
        for (Order order : orders.values())
            if (order.crew != null && ACTIVE.contains(order.state))
                busy.add(order.crew.get("id").getAsLong());
        for (Bundle bundle : bundles.values())
            for (JsonElement item : bundle.items)
                if (bundle.closed == 0 && !"aborted".equals(Http.str(item.getAsJsonObject(), "status")) && item.getAsJsonObject().has("crew"))
                    busy.add(item.getAsJsonObject().getAsJsonObject("crew").get("id").getAsLong());
        return busy;
    }

    /** The free crew of the type nearest to the point; null when none is free. */
    private JsonObject nearestCrew(double[] from, int crewTypeId) {
        Set<Long> busy = busyCrews();
        List<JsonObject> free = new ArrayList<>();
        for (JsonElement crew : data.getAsJsonArray("crews"))
            if (crew.getAsJsonObject().get("crewTypeId").getAsInt() == crewTypeId && !busy.contains(crew.getAsJsonObject().get("id").getAsLong()))
                free.add(crew.getAsJsonObject());
        return free.stream().min(Comparator.comparingDouble(crew -> Http.km(from[0], from[1], point(crew)[0], point(crew)[1]))).orElse(null);
    }

    /** A copy of the crew as the app's Crew, without the photos it asks for separately. */
    private static JsonObject crewCopy(JsonObject crew) {
        JsonObject copy = crew.deepCopy();
        copy.remove("carPhoto");
        copy.remove("driverPhoto");
        return copy;
    }

    private int etaMinutes(double[] from, double[] to) {
        return (int) Math.max(1, Math.ceil(Http.km(from[0], from[1], to[0], to[1]) / data.get("speedKmh").getAsDouble() * 60));
    }

    /** The body is OrderPreliminaryCostRequest (camelCase) with "attribute_values". */
    private JsonElement calcCost(Call c) {
        List<double[]> points = points(array(c.body, "addresses"));
        List<Integer> types = new ArrayList<>();
        array(c.body, "crewGroupsIds").forEach(id -> types.add(id.getAsInt()));
        if (types.isEmpty() && c.id("crewGroupId") > 0)
            types.add((int) c.id("crewGroupId"));
        if (types.isEmpty())
            for (JsonElement type : data.getAsJsonArray("crewTypes"))
                if ("taxi".equals(Http.str(type.getAsJsonObject(), "kind")))
                    types.add(type.getAsJsonObject().get("id").getAsInt());
        JsonArray costs = new JsonArray();
        for (int id : types) {
            if (tariff(id) == null)
                continue;
            JsonObject cost = Http.obj("crewTypeId", id, "cost", price(id, points, array(c.body, "attribute_values")), "tariffKind",
                    "NORMAL", "tariffComment", String.format(Locale.US, "%.1f km by %s", routeKm(points), tariff(id).get("name").getAsString()));
            JsonObject crew = points.isEmpty() ? null : nearestCrew(points.get(0), id);
            if (crew != null)
                cost.addProperty("estimatedSourceTime", Http.time(System.currentTimeMillis() + etaMinutes(point(crew), points.get(0)) * 60_000L));
            costs.add(cost);
        }
        JsonObject info = Http.obj("costs", costs);
        if (Http.bool(c.body, "needRoute") && points.size() > 1)
            info.add("routePoints", geoPoints(points));
        return info;
    }
    //endregion

    //region Orders
    private Order find(Call c) {
        Order order = orderOf(c.phone, c.id("order_id"));
        if (order == null)
            throw new ApiError(TaxiServer.NOT_FOUND, "no order " + c.arg("order_id"));
        return order;
    }

    Order orderOf(String phone, long id) {
        Order order = orders.get(id);
        return order != null && order.phone.equals(phone) ? order : null;
    }

    boolean hasActiveOrder(String phone) {
        return orders.values().stream().anyMatch(order -> ACTIVE.contains(order.state) && order.phone.equals(phone));
    }

    private JsonElement create(Call c) {
        JsonArray addresses = addresses(array(c.body, "addresses"));
        if (addresses.size() == 0 || point(array(c.body, "addresses").get(0)) == null)
            throw cannotCreate("Set the departure address", "SOURCE_ADDRESS");
        if (!inServiceArea(c.group, point(addresses.get(0))))
            throw cannotCreate("The departure is outside the service area", "SOURCE_ADDRESS");
        long clientId = c.id("client_id") > 0 ? c.id("client_id") : c.client.get("id").getAsLong();
        boolean ownClient = clientId == c.client.get("id").getAsLong();
        for (JsonElement employee : c.client.getAsJsonArray("employees"))
            ownClient |= employee.getAsJsonObject().get("id").getAsLong() == clientId;
        if (!ownClient)
            throw cannotCreate("Client " + clientId + " is not yours", "CLIENT");
        checkAttributes((int) c.id("crew_group_id"), array(c.body, "attributes"));
        if (c.arg("source_time") != null && parseTime(c.arg("source_time")) < System.currentTimeMillis() - 60_000)
            throw cannotCreate("The order time has passed", "SOURCE_TIME");

        Order order = new Order();
        order.id = nextOrderId++;
        order.phone = c.phone;
        order.vtmKey = c.group;
        order.clientId = clientId;
        order.crewTypeId = (int) c.id("crew_group_id");
        order.crewId = (int) c.id("crew_id");
        order.addresses = addresses;
        order.attributes = array(c.body, "attributes").deepCopy();
        order.comment = c.arg("comment");
        order.sourceTime = c.arg("source_time");
        order.recipientPhone = c.arg("recipient_phone");
        order.flightNumber = c.arg("flight_number");
        order.paymentType = c.arg("payment_type") != null ? c.arg("payment_type") : "cash";
        order.cardId = c.arg("card_id");
        order.useBonus = Http.bool(c.body, "use_bonus");
        order.created = System.currentTimeMillis();
        order.cost = price(order.crewTypeId, points(addresses), order.attributes);
        orders.put(order.id, order);
        return Http.obj("code", 0, "data", Http.obj("orderId", order.id, "canCreateOrder", true));
    }

    private boolean inServiceArea(String group, double[] p) {
        for (JsonElement company : data.getAsJsonArray("companies")) {
            if (group != null && server.company(group) != null && company.getAsJsonObject() != server.company(group))
                continue;
            for (JsonElement city : company.getAsJsonObject().getAsJsonArray("cities")) {
                JsonObject area = city.getAsJsonObject().getAsJsonObject("restrictions");
                if (area == null || !Http.bool(area, "enabled")
                        || Http.km(p[0], p[1], point(area)[0], point(area)[1]) * 1000 <= Http.num(area, "radiusMeters", 0))
                    return true;
            }
        }
        return false;
    }

    /** One step on, when the order is due: a crew comes, arrives, takes the client, finishes. */
    Order advance(Order order) {
        long now = System.currentTimeMillis();
        if (order.sourceTime != null && parseTime(order.sourceTime) - now > PRE_ORDER_LEAD_MS)
            return order;
        double[] departure = point(order.addresses.get(0));
        switch (order.state) {
            case "new" -> {
                JsonObject crew = order.crewId > 0 ? byId("crews", "id", order.crewId) : nearestCrew(departure, order.crewTypeId);
                if (crew == null)
                    return order;
                order.crew = crewCopy(crew);
                moveCrew(order, point(crew));
                order.state = "crew_assigned";
            }
            case "crew_assigned" -> {
                double[] at = point(order.crew);
                moveCrew(order, new double[]{(at[0] + departure[0]) / 2, (at[1] + departure[1]) / 2});
                moveCrew(order, departure);
                order.state = "crew_at_place";
                addMessage(order, "DRIVER", "I am waiting at " + title(order.addresses, 0) + ": " + carInfo(order.crew) + ".");
            }
            case "crew_at_place" -> {
                order.state = "client_inside";
                order.started = now;
            }
            case "client_inside" -> {
                for (int i = 1; i < order.addresses.size(); i++)
                    moveCrew(order, point(order.addresses.get(i)));
                order.finished = now;
                finish(order);
                // A trip paid by card or Google Pay waits, priced, for the gateway's payment.
                order.state = "CARD".equals(order.paySystem) || "GOOGLE_PAY".equals(order.paySystem) ? "calc_completed" : "finished";
            }
            case "calc_completed" -> {
                if (due(order) <= 0)
                    order.state = "finished";
            }
            default -> {
            }
        }
        return order;
    }

    private static void moveCrew(Order order, double[] p) {
        order.crew.addProperty("latitude", p[0]);
        order.crew.addProperty("longitude", p[1]);
        order.track.add(Http.obj("latitude", p[0], "longitude", p[1], "time", System.currentTimeMillis(), "duration", 1000));
    }

    private static String carInfo(JsonObject crew) {
        return String.join(" ", Http.str(crew, "carColor"), Http.str(crew, "carMark"), Http.str(crew, "carModel"), Http.str(crew, "carNumber"));
    }

    /** The trip's cost split by the way of paying the order was created with; bonuses first when the client chose them. */
    private JsonObject costSplit(Order order) {
        JsonObject client = server.clientByPhone.get(order.phone);
        double cap = Http.num(client, "maxBonusPayment", 0) > 0 ? Http.num(client, "maxBonusPayment", 0) : order.cost;
        double bonus = order.useBonus ? Math.max(0, Math.min(Math.min(Http.num(client, "bonusBalance", 0), cap), order.cost)) : 0;
        double total = order.cost - bonus;
        String type = order.paymentType.toLowerCase(Locale.US);
        boolean card = type.equals("card") || type.equals("gpay") || type.equals("qr");
        double cashless = type.equals("cashless") ? total
                : type.equals("cashless_n_cash") ? Math.min(total, Math.max(0, Http.num(client, "balance", 0))) : 0;
        return Http.obj("sum", order.cost, "totalSum", total, "bonusSum", bonus, "cardSum", card ? total : 0.0,
                "cashlessSum", cashless, "cashSum", card ? 0.0 : total - cashless, "clientUseCashless", cashless > 0, "clientUseBankCard", card);
    }

    /** The trip's account: its cost split; a card, Google Pay or QR trip then waits for its payment. */
    private void finish(Order order) {
        order.orderCost = costSplit(order);
        String type = order.paymentType.toLowerCase(Locale.US);
        if (order.orderCost.get("clientUseBankCard").getAsBoolean()) {
            order.paySystem = type.equals("gpay") ? "GOOGLE_PAY" : type.equals("qr") ? "QR" : "CARD";
            order.payStatus = "new";
        }
    }

    /** The order's options as the app's requirements, each valued (as its default) with what the order gave it. */
    private JsonArray requirements(Order order) {
        JsonArray requirements = new JsonArray();
        for (JsonElement element : order.attributes) {
            JsonObject attribute = element.getAsJsonObject();
            JsonObject requirement = byId("requirements", "requirementId", attribute.get("id").getAsLong()).deepCopy();
            requirement.getAsJsonObject("value").add("defaultValue", attribute.has("num_value") ? attribute.get("num_value")
                    : attribute.has("str_value") ? attribute.get("str_value") : attribute.get("bool_value"));
            requirements.add(requirement);
        }
        return requirements;
    }

    /** What the client owes after bonuses and what was already paid by card. */
    double due(Order order) {
        double total = order.orderCost != null ? order.orderCost.get("totalSum").getAsDouble() : order.cost;
        return Math.max(0, Http.money(total - order.paidByCard));
    }

    JsonObject state(Order order) {
        boolean active = ACTIVE.contains(order.state);
        JsonArray route = geoPoints(points(order.addresses));
        JsonObject state = Http.obj("orderId", order.id, "vtmKey", order.vtmKey, "status", order.state, "state", order.state,
                "available", true, "preOrder", order.sourceTime != null, "clientId", order.clientId,
                "clientName", Http.str(server.clientByPhone.get(order.phone), "name"), "comment", order.comment,
                "flightNumber", order.flightNumber, "recipientPhone", order.recipientPhone, "cancelReason", order.cancelReason,
                "crewTypeId", order.crewTypeId, "crewGroupId", order.crewTypeId, "addresses", order.addresses,
                "routePoints", route, "orderTime", order.sourceTime != null ? order.sourceTime : Http.time(order.created),
                "deliveryDate", order.sourceTime, // a pre-order's time, which the app shows as accepted for
                "creationDate", Http.time(order.created), "cost", order.cost, "paymentType", order.paymentType,
                "cardId", order.cardId, "paidAmount", Http.money(order.paidDeclared + order.paidByCard),
                "bonusAmount", order.bonusCharged, "chatEnabled", order.crew != null && active, "requirements", requirements(order),
                "orderCost", order.orderCost != null ? order.orderCost : costSplit(order), // until its account, the split it was created with
                "accelerable", order.attributes.asList().stream().anyMatch(this::accelerates),
                "feedback", feedbackJson(order), "loadState", Http.obj("successful", true),
                "finishTime", active ? null : Http.time(order.finished),
                "autoPayment", order.paySystem != null ? Http.obj("status", order.payStatus, "paySystem", order.paySystem) : null);
        if (("finished".equals(order.state) || "calc_completed".equals(order.state)) && order.feedback == null)
            state.addProperty("reviewCode", "review-" + order.id); // the client is asked to rate the trip until it does
        if (order.crew != null) {
            JsonObject crew = order.crew.deepCopy();
            String kind = favouriteKinds.getOrDefault(order.phone, Map.of()).get(crew.get("id").getAsInt());
            crew.addProperty("favouriteKind", kind != null ? kind : "usual");
            crew.add("positions", order.track);
            if (order.state.equals("crew_assigned")) {
                int eta = etaMinutes(point(crew), point(order.addresses.get(0)));
                crew.addProperty("etaMinutes", eta);
                state.addProperty("crewArrivalTime", eta + " min");
            }
            state.addProperty("crewId", crew.get("id").getAsInt());
            state.add("crewInfo", crew);
            state.addProperty("carInfo", carInfo(crew));
            state.add("route", Http.obj("points", route, "positions", order.track));
            state.add("orderTrack", geoPoints(points(order.track)));
        }
        return state;
    }

    /** The client's orders not yet put away with clientFinishOrderRequest, of the asked company; each moves a step. */
    private JsonElement myOrders(Call c) {
        String group = c.arg("vtm_key") != null ? c.arg("vtm_key") : c.group;
        JsonArray list = new JsonArray();
        for (Order order : orders.values())
            if (order.phone.equals(c.phone) && !order.clientDone && (group == null || order.vtmKey == null || group.equals(order.vtmKey)))
                list.add(state(advance(order)));
        return Http.obj("orders", list);
    }

    private Order activeOrder(Call c) {
        Order order = find(c);
        if (!ACTIVE.contains(order.state))
            throw new ApiError(TaxiServer.NOT_ALLOWED, "the order is over");
        return order;
    }

    private JsonElement update(Call c) {
        Order order = activeOrder(c);
        if (c.id("crew_group_id") > 0)
            order.crewTypeId = (int) c.id("crew_group_id");
        if (c.arg("source_time") != null)
            order.sourceTime = c.arg("source_time");
        JsonArray addresses = addresses(array(c.body, "addresses"));
        if (addresses.size() > 0) {
            order.addresses = addresses;
            order.cost = price(order.crewTypeId, points(addresses), order.attributes);
        }
        if (c.body.has("comment"))
            order.comment = c.arg("comment");
        if (c.body.has("recipient_phone"))
            order.recipientPhone = c.arg("recipient_phone");
        if (c.body.has("attributes")) {
            checkAttributes(order.crewTypeId, array(c.body, "attributes"));
            order.attributes = array(c.body, "attributes").deepCopy();
            order.cost = price(order.crewTypeId, points(order.addresses), order.attributes);
        }
        return Http.obj("cost", order.cost);
    }

    /** What cancelling the order costs: once a crew is assigned, the tariff's penalty. */
    private double cancelPenalty(Order order) {
        return order.crew != null ? Http.num(tariff(order.crewTypeId), "cancelPenalty", 0) : 0;
    }

    /** Cancels an active order; once a crew is assigned, the tariff's penalty is taken from the balance. */
    private JsonElement cancel(Call c) {
        Order order = activeOrder(c);
        double penalty = cancelPenalty(order);
        order.cancelReason = c.arg("cancel_reason");
        order.cost = penalty;
        order.orderCost = Http.obj("sum", penalty, "totalSum", penalty, "cashlessSum", penalty);
        order.state = "aborted";
        order.finished = System.currentTimeMillis();
        server.operation(order.phone, "CASHLESS", "CANCEL_ORDER_PENALTY", "Penalty for cancelling order " + order.id, -penalty);
        return Http.obj("penalty", penalty);
    }

    /** The app's account of how the trip was paid: bonuses and cashless are taken from the client's balances. */
    private JsonElement paymentDetails(Call c) {
        Order order = find(c);
        JsonObject client = c.client;
        double bonus = Http.num(c.body, "bonus_sum", 0), cashless = Http.num(c.body, "cashless_sum", 0);
        double cash = Http.num(c.body, "cash_sum", 0), card = Http.num(c.body, "bank_card_sum", 0);
        if (Http.bool(c.body, "client_use_bank_card")) { // the card pays what bonuses and cashless leave (the app
            card = Http.money(order.cost - bonus - cashless); // declares it as cash until its final account)
            cash = 0;
        }
        if (bonus - order.bonusCharged > Math.max(0, Http.num(client, "bonusBalance", 0)) + 0.005
                || cashless - order.cashlessCharged > Math.max(0, Http.num(client, "balance", 0)) + 0.005)
            throw new ApiError(TaxiServer.NOT_ALLOWED, "not enough bonuses or money on the balance");
        server.operation(order.phone, "BONUS", "ORDER_PAYMENT", "Order " + order.id, order.bonusCharged - bonus);
        server.operation(order.phone, "CASHLESS", "ORDER_PAYMENT", "Order " + order.id, order.cashlessCharged - cashless);
        order.bonusCharged = bonus;
        order.cashlessCharged = cashless;
        order.orderCost = Http.obj("sum", order.cost, "totalSum", order.cost - bonus, "cashSum", cash, "cashlessSum", cashless,
                "cardSum", card, "bonusSum", bonus, "clientUseCashless", Http.bool(c.body, "cashless"),
                "clientUseBankCard", Http.bool(c.body, "client_use_bank_card"));
        String system = Http.str(c.body.has("auto_payment") ? c.body.getAsJsonObject("auto_payment") : null, "pay_system");
        if (system != null && !system.isEmpty())
            order.paySystem = system.equals("gpay") ? "GOOGLE_PAY" : system.toUpperCase(Locale.US);
        if (Http.bool(c.body, "is_final"))
            order.paidDeclared = cash + cashless + bonus;
        return new JsonObject();
    }

    void paidByCard(Order order, double amount, String paySystem) {
        order.paidByCard = Http.money(order.paidByCard + amount);
        order.paySystem = paySystem;
        order.payStatus = "paid";
    }

    /** Rates the order, or without an order id the client's last finished one. */
    private JsonElement feedback(Call c) {
        Order order = c.id("order_id") > 0 ? find(c) : orders.values().stream()
                .filter(o -> o.phone.equals(c.phone) && "finished".equals(o.state)).reduce((first, second) -> second)
                .orElseThrow(() -> new ApiError(TaxiServer.NOT_FOUND, "no finished order to rate"));
        int rating = (int) c.id("rating");
        if (rating < 1 || rating > 5)
            throw new ApiError(TaxiServer.NOT_ALLOWED, "the rating is 1 to 5");
        JsonArray attributes = new JsonArray();
        array(c.body, "attribute_values").forEach(value -> attributes.add(Http.obj("id", value.getAsJsonObject().get("id"))));
        order.feedback = Http.obj("rating", rating, "comment", c.arg("text"), "attributes", attributes);
        if (order.crew != null && c.arg("favourite_kind") != null)
            favouriteKinds.computeIfAbsent(order.phone, p -> new HashMap<>()).put(order.crew.get("id").getAsInt(), c.arg("favourite_kind"));
        return new JsonObject();
    }

    private static JsonObject feedbackJson(Order order) {
        if (order.feedback == null)
            return null;
        JsonObject feedback = order.feedback.deepCopy();
        JsonArray photos = new JsonArray();
        order.photos.keySet().forEach(number -> photos.add(Http.obj("number", number, "available", true)));
        feedback.add("photos", photos);
        return feedback;
    }

    private long addMessage(Order order, String sender, String text) {
        order.chat.add(Http.obj("id", nextMessageId, "text", text, "time", Http.time(System.currentTimeMillis()),
                "status", "SENT", "senderType", sender, "receiverType", sender.equals("CLIENT") ? "DRIVER" : "CLIENT"));
        return nextMessageId++;
    }

    /** A copy of the address that says whether it is confirmed: a house or place of the data's address list is at its point. */
    private JsonObject confirmed(JsonElement address) {
        JsonObject copy = address.getAsJsonObject().deepCopy();
        double[] p = point(copy);
        boolean known = false;
        for (JsonElement element : data.getAsJsonArray("addresses"))
            known |= !"street".equals(Http.str(element.getAsJsonObject(), "kind"))
                    && Http.km(p[0], p[1], point(element)[0], point(element)[1]) < 0.05;
        copy.addProperty("confirmed", known);
        return copy;
    }

    /** The client's finished and cancelled orders, newest first; a family member's id picks that member's orders. */
    private JsonElement history(Call c) {
        long own = c.client.get("id").getAsLong(), clientId = c.id("client_id");
        List<JsonObject> items = new ArrayList<>();
        for (Order order : orders.values()) {
            if (!order.phone.equals(c.phone) || order.hiddenInHistory || ACTIVE.contains(order.state)
                    || clientId > 0 && clientId != own && order.clientId != clientId)
                continue;
            JsonArray stops = new JsonArray(), requirements = new JsonArray();
            int last = order.addresses.size() - 1;
            for (int i = 1; i < last; i++)
                stops.add(confirmed(order.addresses.get(i)));
            for (JsonElement element : order.attributes) {
                JsonObject attribute = element.getAsJsonObject();
                requirements.add(Http.obj("requirementId", attribute.get("id"), "value", attribute.has("num_value")
                        ? Http.num(attribute, "num_value", 0) : Http.bool(attribute, "bool_value") ? 1.0 : 0.0));
            }
            items.add(0, Http.obj("orderId", order.id, "createTime", Http.time(order.created), "finishTime", Http.time(order.finished),
                    "state", order.state, "orderKind", order.clientId == own ? "normal" : "family_owner",
                    "clientName", Http.str(c.client, "name"), "departureAddress", confirmed(order.addresses.get(0)),
                    "arrivalAddress", last > 0 ? confirmed(order.addresses.get(last)) : null, "stopsAddress", stops,
                    "assignedCrew", order.crew, "crewGroup", byId("crewTypes", "id", order.crewTypeId),
                    "paySystem", "paid".equals(order.payStatus) ? order.paySystem : null,
                    "paymentOptions", Http.obj("paymentType", order.paymentType, "description",
                            String.format(Locale.US, "%.2f %s", order.cost, data.get("currency").getAsString())),
                    "requirements", requirements,
                    "historyItemDetails", Http.obj("rating", order.feedback != null ? order.feedback.get("rating") : null,
                            "tripTime", order.started > 0 ? (int) ((order.finished - order.started) / 60_000) : 0,
                            "tip", (int) order.tips, "feedback", feedbackJson(order), "comment", order.comment,
                            "fare", (int) order.cost, "origin", title(order.addresses, 0), "destination", last > 0 ? title(order.addresses, last) : null)));
        }
        JsonArray list = new JsonArray();
        items.forEach(list::add);
        return Http.obj("orders", list);
    }
    //endregion

    //region Special transport
    private JsonElement bundles(Call c) {
        switch (c.name) {
            case "getSybeRaTypesRequest":
                return Http.obj("specialTransports", data.getAsJsonArray("specialTransports"));
            case "findVehiclesForSybeRaRequest":
                JsonObject company = c.group != null && server.company(c.group) != null ? server.company(c.group)
                        : data.getAsJsonArray("companies").get(0).getAsJsonObject();
                JsonObject city = company.getAsJsonArray("cities").get(0).getAsJsonObject();
                JsonArray types = new JsonArray();
                for (JsonElement type : data.getAsJsonArray("crewTypes"))
                    if ("special".equals(Http.str(type.getAsJsonObject(), "kind"))
                            && nearestCrew(point(city), type.getAsJsonObject().get("id").getAsInt()) != null)
                        types.add(Http.obj("crewType", type, "zone", Http.str(city, "name")));
                return Http.obj("crewTypes", types);
            case "createSybeRaRequest":
                return createBundle(c);
            case "getOrderBundlesRequest":
                JsonArray open = new JsonArray();
                bundles.values().stream().filter(b -> b.phone.equals(c.phone) && b.closed == 0).forEach(b -> open.add(b.sybeRa));
                return Http.obj("bundles", open);
            case "getOrdersByBundleRequest":
                Bundle bundle = bundles.get(c.id("bundle_id"));
                if (bundle == null || !bundle.phone.equals(c.phone))
                    throw new ApiError(TaxiServer.NOT_FOUND, "no bundle " + c.arg("bundle_id"));
                return Http.obj("orders", bundle.items);
            case "getOrderBundlesHistoryRequest":
                JsonArray trips = new JsonArray();
                List<Bundle> all = new ArrayList<>(bundles.values());
                for (int i = all.size() - 1; i >= 0 && (c.id("count") <= 0 || trips.size() < c.id("count")); i--)
                    if (all.get(i).phone.equals(c.phone) && all.get(i).closed > 0)
                        trips.add(Http.obj("startDate", Http.time(all.get(i).created), "endDate", Http.time(all.get(i).closed),
                                "passengerCount", all.get(i).items.size(), "stops", all.get(i).sybeRa.get("addresses"),
                                "requirements", new JsonArray(), "specialTransport", all.get(i).specialTransport,
                                "timeMillis", all.get(i).sybeRa.get("id"))); // the app opens the trip by it and shows it as "No."
                return Http.obj("bundles", trips);
            default:
                return cancelBundleOrder(c);
        }
    }

    /** A bundle of one order per chosen crew type, each given the nearest free crew of its type. */
    private JsonElement createBundle(Call c) {
        JsonArray addresses = addresses(array(c.body, "addresses"));
        JsonArray types = array(c.body, "crew_types");
        if (addresses.size() == 0 || types.size() == 0)
            throw new ApiError(TaxiServer.NOT_ALLOWED, "addresses and crew types are needed");
        Bundle bundle = new Bundle();
        long id = nextBundleId++;
        bundle.phone = c.phone;
        bundle.created = System.currentTimeMillis();
        JsonPrimitive firstType = new JsonPrimitive(types.get(0).getAsJsonObject().getAsJsonObject("crewType").get("id").getAsInt());
        for (JsonElement transport : data.getAsJsonArray("specialTransports"))
            if (array(transport.getAsJsonObject(), "crewTypeIds").contains(firstType))
                bundle.specialTransport = transport.getAsJsonObject();
        bundle.sybeRa = Http.obj("id", id, "number", id, "specialTransportId", bundle.specialTransport != null ? bundle.specialTransport.get("id") : null,
                "state", "NEW", "stateName", "new", "startTime", Http.time(bundle.created), "timeOffset", 0, "duration", 0,
                "addresses", addresses);
        bundles.put(id, bundle);
        for (JsonElement type : types) {
            JsonObject crew = nearestCrew(point(addresses.get(0)), type.getAsJsonObject().getAsJsonObject("crewType").get("id").getAsInt());
            bundle.items.add(Http.obj("id", nextOrderId++, "status", crew != null ? "crew_assigned" : "new",
                    "crew", crew != null ? crewCopy(crew) : null));
        }
        return Http.obj("code", 0, "sybeRaId", id, "data", Http.obj("sybeRaId", id));
    }

    /** The client's bundle order of the id; null when there is none. */
    private JsonObject bundleOrder(String phone, long id) {
        for (Bundle bundle : bundles.values())
            for (JsonElement item : bundle.items)
                if (bundle.phone.equals(phone) && item.getAsJsonObject().get("id").getAsLong() == id)
                    return item.getAsJsonObject();
        return null;
    }

    /** Moves a bundle's order with a crew one step on, as advance moves an order: the crew arrives, takes the client, finishes. */
    void advanceBundleOrder(long id) {
        List<String> steps = List.of("crew_assigned", "crew_at_place", "client_inside", "finished");
        for (Bundle bundle : bundles.values())
            for (JsonElement item : bundle.items) {
                int step = steps.indexOf(Http.str(item.getAsJsonObject(), "status"));
                if (item.getAsJsonObject().get("id").getAsLong() == id && step >= 0 && step + 1 < steps.size())
                    item.getAsJsonObject().addProperty("status", steps.get(step + 1));
            }
    }

    /** Cancels one order of a bundle; the bundle goes to the history once all of its orders are cancelled. */
    private JsonElement cancelBundleOrder(Call c) {
        for (Bundle bundle : bundles.values()) {
            JsonObject found = null;
            boolean open = false;
            for (JsonElement item : bundle.items) {
                if (item.getAsJsonObject().get("id").getAsLong() == c.id("order_id"))
                    found = item.getAsJsonObject();
                else
                    open |= !"aborted".equals(Http.str(item.getAsJsonObject(), "status"));
            }
            if (found == null || !bundle.phone.equals(c.phone))
                continue;
            found.addProperty("status", "aborted");
            bundle.closed = open ? 0 : System.currentTimeMillis();
            return new JsonObject();
        }
        throw new ApiError(TaxiServer.NOT_FOUND, "no bundle order " + c.arg("order_id"));
    }
    //endregion
}
