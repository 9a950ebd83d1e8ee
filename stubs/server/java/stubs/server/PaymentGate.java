// Stand-in for the payment gateway (PaymentGateService, payment_server/api/v1/), served over plain HTTP at
// /api/v1/. Cards are bound (a code the bank would send is printed and kept for tests), listed, changed
// and deleted; order payments, tips and balance top-ups (by card or Google Pay) are recorded. It is a
// billing service, so every payment is declined (status failed; a card's order payment answers 402)
// unless a test's own call sets the pay switch. A payment that goes through pays the taxi stand-in's
// order, tip or balance.
// Bodies and answers are JSON:API documents {"data": {"type", "id", "attributes", "meta"}}; PATCH and
// DELETE answer 204. X-Access-Token is the taxi server's auth token.
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

final class PaymentGate implements HttpHandler {

    static final String PREFIX = "/api/v1/";

    private final Object lock;
    private final TaxiServer taxi;
    private final List<JsonObject> received;
    private final SecureRandom random = new SecureRandom();
    /** Cards by id: the BankCard fields (snake_case) and the owner's phone digits. */
    private final Map<String, JsonObject> cards = new LinkedHashMap<>();
    /** Card bindings waiting for their code: the card's fields and the code. */
    private final Map<String, JsonObject> bindings = new LinkedHashMap<>();
    /** Payments by id as answered, with the phone, kind and order id kept aside. */
    private final Map<String, JsonObject> payments = new LinkedHashMap<>();
    volatile boolean pay;
    String lastCardCode;
    private int nextId = 1;

    PaymentGate(Object lock, TaxiServer taxi, List<JsonObject> received) {
        this.lock = lock;
        this.taxi = taxi;
        this.received = received;
    }

    /** A failed request: the HTTP status and its title. */
    private static final class GateError extends RuntimeException {
        final int status;

        GateError(int status, String title) {
            super(title);
            this.status = status;
        }
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod(), path = exchange.getRequestURI().getPath().substring(PREFIX.length());
        Map<String, String> query = Http.query(exchange);
        JsonObject body = Http.body(exchange);
        String token = exchange.getRequestHeaders().getFirst("X-Access-Token");
        int status = 200;
        JsonElement answer;
        synchronized (lock) {
            received.add(Http.obj("call", method + " " + path, "query", Http.json(query), "body", body.deepCopy(), "token", token,
                    "appType", exchange.getRequestHeaders().getFirst("X-App-Type")));
            try {
                JsonObject data = body.has("data") && body.get("data").isJsonObject() ? body.getAsJsonObject("data") : new JsonObject();
                answer = route(method, path, query, data.has("attributes") ? data.getAsJsonObject("attributes") : new JsonObject(), token);
                status = answer == null ? 204 : 200;
            } catch (GateError e) {
                status = e.status;
                JsonArray errors = new JsonArray();
                errors.add(Http.obj("status", String.valueOf(e.status), "title", e.getMessage()));
                answer = Http.obj("errors", errors);
            }
        }
        Http.send(exchange, status, answer);
    }

    /** The answer, or null for 204. */
    private JsonElement route(String method, String path, Map<String, String> query, JsonObject attributes, String token) {
        String[] p = path.split("/");
        String call = method + " " + path;
        if (call.equals("POST getAuthorizationRequest"))
            return startBinding(attributes);
        if (call.startsWith("POST getFinishAuthorizeCardRequest"))
            return finishBinding(p.length > 1 ? p[1] : query.get("authorization_id"), attributes);
        String phone = token != null ? taxi.phoneByToken.get(token) : null;
        if (phone == null)
            throw new GateError(401, "unknown access token");
        if (call.equals("GET getCardsRequest")) {
            String owner = TaxiServer.digits(query.get("phone")).isEmpty() ? phone : TaxiServer.digits(query.get("phone"));
            JsonArray list = new JsonArray();
            for (JsonObject card : cards.values())
                if (owner.equals(Http.str(card, "owner")) && (owner.equals(phone) || Http.bool(card, "family_available")))
                    list.add(cardJson(card));
            return Http.obj("data", list);
        }
        if (call.equals("GET settings/agreement")) {
            JsonObject company = taxi.company(String.valueOf(query.get("taxi_id")));
            if (company == null)
                throw new GateError(404, "no company " + query.get("taxi_id"));
            return Http.obj("data", Http.obj("type", "agreements", "id", query.get("type"), "attributes", Http.obj("text", company.get("agreement"))));
        }
        if ((method.equals("DELETE") || method.equals("PATCH")) && p[0].equals("cards") && p.length == 2) {
            JsonObject card = card(phone, p[1], true);
            if (method.equals("DELETE"))
                cards.remove(p[1]);
            if (attributes.has("family_available"))
                card.addProperty("family_available", Http.bool(attributes, "family_available"));
            if (Http.bool(attributes, "default"))
                cards.values().forEach(other -> other.addProperty("default", other == card));
            return null;
        }
        if (method.equals("POST") && p[0].equals("cards") && p.length >= 4 && p[2].equals("payments")) {
            card(phone, p[1], false);
            return p.length == 5 && p[4].equals("check") ? check(phone, p[1], attributes) : pay(phone, p[3], p[1], null, attributes);
        }
        if (method.equals("POST") && p[0].equals("payment_aggregator"))
            return pay(phone, p.length == 3 ? p[2] : "order", null, "gpay", attributes);
        if (method.equals("PATCH") && p[0].equals("payment_aggregator") && p.length == 2) {
            JsonObject payment = payment(phone, p[1]);
            if (taxi.orders.orderOf(phone, (long) Http.num(attributes, "order_id", 0)) == null)
                throw new GateError(404, "no order " + Http.str(attributes, "order_id"));
            payment.addProperty("orderId", Http.str(attributes, "order_id"));
            settle(payment);
            return null;
        }
        if (method.equals("DELETE") && p[0].equals("payments") && p.length == 2) {
            payments.remove(payment(phone, p[1]).get("id").getAsString());
            return null;
        }
        if (call.equals("GET payments/order")) {
            for (JsonObject payment : payments.values())
                if (phone.equals(Http.str(payment, "phone")) && String.valueOf(query.get("order_id")).equals(Http.str(payment, "orderId")))
                    return answer(payment);
            throw new GateError(404, "no payment for order " + query.get("order_id"));
        }
        if (method.equals("GET") && p[0].equals("payments") && p.length == 3)
            return answer(payment(phone, p[2]));
        if (method.equals("POST") && p[0].equals("payments") && p.length == 4 && p[3].equals("confirm")) {
            JsonObject payment = payment(phone, p[2]);
            settle(payment);
            return answer(payment);
        }
        throw new GateError(404, "no such method " + method + " " + path);
    }

    //region Cards
    /** Checks the card number (Luhn) and sends the code that finishes the binding. */
    private JsonElement startBinding(JsonObject card) {
        String number = TaxiServer.digits(Http.str(card, "card_number")), phone = TaxiServer.digits(Http.str(card, "phone"));
        int sum = 0;
        for (int i = 0; i < number.length(); i++) {
            int digit = (number.charAt(number.length() - 1 - i) - '0') * (i % 2 + 1);
            sum += digit > 9 ? digit - 9 : digit;
        }
        if (number.length() < 13 || sum % 10 != 0 || phone.isEmpty())
            throw new GateError(422, "invalid card number or no phone");
        String id = "auth-" + nextId++;
        JsonObject binding = card.deepCopy();
        binding.addProperty("code", lastCardCode = String.format(Locale.US, "%06d", random.nextInt(1_000_000)));
        bindings.put(id, binding);
        System.out.println("[stub bank to +" + phone + "] card binding code: " + lastCardCode);
        return Http.obj("data", Http.obj("type", "authorizations", "id", id, "attributes", Http.obj("type", "code", "path", "")));
    }

    /** The binding named by id, or the latest one when the app could not name it. */
    private JsonElement finishBinding(String id, JsonObject attributes) {
        if (id == null && !bindings.isEmpty())
            id = bindings.keySet().toArray(new String[0])[bindings.size() - 1];
        JsonObject binding = id != null ? bindings.get(id) : null;
        if (binding == null)
            throw new GateError(404, "no authorization " + id);
        if (!binding.get("code").getAsString().equals(Http.str(attributes, "code")))
            throw new GateError(422, "wrong code");
        bindings.remove(id);
        String number = TaxiServer.digits(Http.str(binding, "card_number")), last4 = number.substring(number.length() - 4);
        String cardId = UUID.randomUUID().toString();
        String system = number.startsWith("4") ? "visa" : number.startsWith("5") ? "mastercard" : number.startsWith("2") ? "mir" : "other";
        JsonObject card = Http.obj("card_id", cardId, "title", system.toUpperCase(Locale.US) + " *" + last4,
                "masked_number", number.substring(0, 6) + "******" + last4, "payment_system", system, "family_available", false,
                "default", cards.isEmpty(), "owner", TaxiServer.digits(Http.str(binding, "phone")));
        cards.put(cardId, card);
        return Http.obj("data", cardJson(card));
    }

    /** A card as JSON:API data whose top level also holds the BankCard fields the app reads. */
    private static JsonObject cardJson(JsonObject card) {
        JsonObject json = card.deepCopy();
        json.remove("owner");
        JsonObject attributes = json.deepCopy();
        json.add("id", card.get("card_id"));
        json.addProperty("type", "cards");
        json.add("attributes", attributes);
        return json;
    }

    /** The rider's card, or with ownOnly false also a card its owner opened to the family. */
    private JsonObject card(String phone, String cardId, boolean ownOnly) {
        JsonObject card = cards.get(cardId);
        if (card == null || !(phone.equals(Http.str(card, "owner")) || !ownOnly && Http.bool(card, "family_available")))
            throw new GateError(404, "no card " + cardId);
        return card;
    }
    //endregion

    //region Payments
    /**
     * The sum a payment would take: the amount asked, nothing charged. For an order, the order's payment:
     * the latest one, or after none or a declined one a new one for the due sum (status new) that the card
     * payment then takes.
     */
    private JsonElement check(String phone, String cardId, JsonObject attributes) {
        double sum = Http.num(attributes, "amount", -1);
        if (attributes.has("order_id")) {
            TaxiOrders.Order order = taxi.orders.orderOf(phone, (long) Http.num(attributes, "order_id", 0));
            if (order == null)
                throw new GateError(404, "no order " + Http.str(attributes, "order_id"));
            JsonObject payment = orderPayment(phone, Http.str(attributes, "order_id"));
            boolean over = payment == null || "failed".equals(Http.str(payment.getAsJsonObject("attributes"), "status"));
            return answer(!over ? payment : record(phone, "order", cardId, null, Http.str(attributes, "order_id"), taxi.orders.due(order)));
        }
        if (sum < 0)
            throw new GateError(422, "no order and no amount");
        String amount = String.format(Locale.US, "%.2f", sum);
        return Http.obj("data", Http.obj("type", "checks", "status", "new", "amount", amount, "calculatedSum", amount,
                "attributes", Http.obj("status", "new", "amount", amount)));
    }

    /**
     * Records a payment of the kind (order, tips, balance) by card or by an aggregator and settles it. An
     * aggregator's order payment may come before its order and is settled when the order is attached.
     */
    private JsonElement pay(String phone, String kind, String cardId, String aggregator, JsonObject attributes) {
        String orderId = Http.str(attributes, "order_id");
        boolean hasOrder = orderId != null && !orderId.equals("0") && !orderId.equals("-1");
        TaxiOrders.Order order = hasOrder ? taxi.orders.orderOf(phone, (long) Http.num(attributes, "order_id", 0)) : null;
        if (hasOrder && order == null)
            throw new GateError(404, "no order " + orderId);
        if (!List.of("balance", "tips", "order").contains(kind) || kind.equals("tips") && order == null)
            throw new GateError(422, "no payments of " + kind + (order == null ? " without an order" : ""));
        double amount = kind.equals("order") && order != null ? taxi.orders.due(order) : Http.num(attributes, "amount", 0);
        JsonObject payment = kind.equals("order") && hasOrder ? orderPayment(phone, orderId) : null;
        if (payment != null && "in_progress".equals(Http.str(payment.getAsJsonObject("attributes"), "status"))) {
            payment.getAsJsonObject("attributes").addProperty("cardId", cardId); // the payment the check opened
        } else {
            if (amount <= 0)
                throw new GateError(422, "nothing to pay");
            payment = record(phone, kind, cardId, aggregator, hasOrder ? orderId : null, amount);
        }
        if (!kind.equals("order") || order != null)
            settle(payment);
        if (kind.equals("order") && "failed".equals(Http.str(payment.getAsJsonObject("attributes"), "status")))
            throw new GateError(402, "declined"); // the card charge is refused; the order's payment stays failed
        return answer(payment);
    }

    private JsonObject record(String phone, String kind, String cardId, String aggregator, String orderId, double amount) {
        String id = "pay-" + nextId++;
        JsonObject payment = Http.obj("id", id, "type", kind.equals("order") ? "order_payments" : kind.equals("tips")
                        ? "tips_by_order" : "balance_payments", "phone", phone, "kind", kind, "orderId", orderId,
                "attributes", Http.obj("status", "in_progress", "amount", String.format(Locale.US, "%.2f", amount), "cardId", cardId,
                        "commission", "0.00", "currency", taxi.data.get("currency").getAsString(), "created", Http.time(System.currentTimeMillis()),
                        "description", (kind.equals("order") ? "Payment" : kind.equals("tips") ? "Tips" : "Balance top-up")
                                + (orderId != null ? " for order " + orderId : ""), "paymentAggregator", aggregator),
                "meta", new JsonObject());
        payments.put(id, payment);
        return payment;
    }

    /** The latest payment of the client's order, or null. */
    private JsonObject orderPayment(String phone, String orderId) {
        JsonObject found = null;
        for (JsonObject payment : payments.values())
            if ("order".equals(Http.str(payment, "kind")) && phone.equals(Http.str(payment, "phone")) && orderId.equals(Http.str(payment, "orderId")))
                found = payment;
        return found;
    }

    /** Declines the payment unless the pay switch is on; a paid one pays the taxi order, tip or balance once. */
    private void settle(JsonObject payment) {
        JsonObject attributes = payment.getAsJsonObject("attributes");
        if ("success".equals(Http.str(attributes, "status")))
            return;
        attributes.addProperty("finished", Http.time(System.currentTimeMillis()));
        attributes.addProperty("status", pay ? "success" : "failed");
        attributes.addProperty("failedReason", pay ? null : "declined");
        if (!pay)
            return;
        double amount = Http.num(attributes, "amount", 0);
        String phone = Http.str(payment, "phone"), kind = Http.str(payment, "kind");
        TaxiOrders.Order order = taxi.orders.orderOf(phone, (long) Http.num(payment, "orderId", 0));
        if (kind.equals("order") && order != null)
            taxi.orders.paidByCard(order, amount, Http.str(attributes, "paymentAggregator") != null ? "GOOGLE_PAY" : "CARD");
        else if (kind.equals("tips") && order != null)
            order.tips = Http.money(order.tips + amount);
        else if (kind.equals("balance"))
            taxi.operation(phone, "CASHLESS", "REPLENISH_BALANCE", "Balance top-up " + payment.get("id").getAsString(), amount);
    }

    private JsonObject payment(String phone, String id) {
        JsonObject payment = payments.get(id);
        if (payment == null || !phone.equals(Http.str(payment, "phone")))
            throw new GateError(404, "no payment " + id);
        return payment;
    }

    /**
     * The payment as JSON:API data. An order payment also carries the PaymentResult fields at the top
     * (paymentId, status as authorized/failed/new, amount), which is how the app reads it: a card payment
     * that went through is authorized, and the app then closes the trip's payment with the taxi server.
     */
    private static JsonObject answer(JsonObject payment) {
        JsonObject attributes = payment.getAsJsonObject("attributes");
        JsonObject data = Http.obj("id", payment.get("id"), "type", payment.get("type"), "attributes", attributes, "meta", payment.get("meta"));
        if ("order".equals(Http.str(payment, "kind"))) {
            String status = Http.str(attributes, "status");
            data.add("paymentId", payment.get("id"));
            data.addProperty("status", "success".equals(status) ? "authorized" : "failed".equals(status) ? "failed" : "new");
            data.add("amount", attributes.get("amount"));
            data.add("calculatedSum", attributes.get("amount"));
            data.add("paymentInfo", attributes.get("failedReason"));
        }
        return Http.obj("data", data);
    }
    //endregion
}
