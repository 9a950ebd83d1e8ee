// Stand-in for the taxi server (taxi_caller_api, the calls of TaxophoneApiService), served over HTTPS at
// /taxi_caller_api/1.12/<name>, where <name> is the TaxophoneApiParamsKeeper getter's own name (what the
// native-lib stand-in answers). This part keeps sessions, clients and the service's configuration;
// TaxiOrders keeps orders, chats, history and bundles. Every answer is {"code": int, "data": ...},
// worked out from the request and the state in memory. The token travels in the X-Auth-Token header,
// the selected company's key in the header named keyHeader (the getter's name, as all header names).
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

final class TaxiServer implements HttpHandler {

    static final String PREFIX = "/taxi_caller_api/1.12/";
    static final int AUTH_FAILED = 100, NOT_FOUND = 104, TOKEN_INVALID = 109, WRONG_CODE = 117, CODE_LIMIT = 121,
            BLOCKED = 159, HAS_ACTIVE_ORDER = 160;
    /** The stand-in's own code for a request the state does not allow (the app shows no code of its own for that). */
    static final int NOT_ALLOWED = 1;
    /** At most this many codes per phone within CODE_WINDOW_MS. */
    static final int MAX_CODE_REQUESTS = 3;
    static final long CODE_WINDOW_MS = 10 * 60 * 1000;
    private static final Set<String> PUBLIC_METHODS = Set.of("getServerTimeRequest", "getGroupRequest", "getTaxiInfoRequest",
            "getCrewGroupsRequest", "getRequirementsRequest", "getNewsRequest", "optionsRequest", "getStartAuthRequest",
            "getFinishAuthRequest", "getFastAuthRequest");
    private static final Set<String> CLIENT_METHODS = Set.of("getCheckAuthRequest", "getDeleteAccountRequest",
            "getClientInfoRequest", "updateClientInfoRequest", "getChangeEmployeeRequest",
            "setFamilyAccountOptionsRequest", "getAccountOperationsHistoryRequest");

    /** A failed call: the code, a description and optional data for the answer. */
    static final class ApiError extends RuntimeException {
        final int code;
        final JsonObject data;

        ApiError(int code, String descr) {
            this(code, descr, null);
        }

        ApiError(int code, String descr, JsonObject data) {
            super(descr);
            this.code = code;
            this.data = data;
        }
    }

    /** One call: its method name, query, body, token and the selected company; phone and client once authorized. */
    static final class Call {
        String name, token, group, phone;
        Map<String, String> query;
        JsonObject body, client;

        /** A body member, else a query parameter; null when neither is there. */
        String arg(String key) {
            String value = Http.str(body, key);
            return value != null ? value : query.get(key);
        }

        long id(String key) {
            return (long) Http.num(Http.obj(key, arg(key)), key, 0);
        }
    }

    final Object lock;
    final JsonObject data;
    final TaxiOrders orders;
    final List<JsonObject> received;
    private final SecureRandom random = new SecureRandom();
    final Map<String, String> phoneByToken = new HashMap<>();
    final Map<String, JsonObject> clientByPhone = new LinkedHashMap<>();
    final Map<String, String> codeByPhone = new HashMap<>();
    private final Map<String, List<Long>> codeRequests = new HashMap<>();
    private final Map<String, JsonObject> optionsByDevice = new HashMap<>();
    /** Balance and bonus operations per phone, oldest first. */
    private final Map<String, List<JsonObject>> operations = new HashMap<>();
    String lastSmsCode;
    private int nextClientId = 1;
    private long nextOperationId = 1;

    TaxiServer(Object lock, JsonObject data, List<JsonObject> received) {
        this.lock = lock;
        this.data = data;
        this.received = received;
        this.orders = new TaxiOrders(this);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Call c = new Call();
        c.name = exchange.getRequestURI().getPath().substring(PREFIX.length());
        c.query = Http.query(exchange);
        c.body = Http.body(exchange);
        c.token = exchange.getRequestHeaders().getFirst("X-Auth-Token");
        c.group = exchange.getRequestHeaders().getFirst("keyHeader");
        c.group = c.group == null || c.group.isEmpty() ? null : c.group;
        if (!PUBLIC_METHODS.contains(c.name) && !CLIENT_METHODS.contains(c.name) && !TaxiOrders.METHODS.contains(c.name)) {
            Http.send(exchange, 404, Http.obj("code", 404, "descr", "unknown method " + c.name));
            return;
        }
        JsonObject answer;
        synchronized (lock) {
            received.add(Http.obj("call", c.name, "query", Http.json(c.query), "body", c.body.deepCopy(), "token", c.token, "group", c.group));
            try {
                JsonElement data = dispatch(c);
                answer = data.isJsonObject() && data.getAsJsonObject().has("code") ? data.getAsJsonObject() : Http.obj("code", 0, "data", data);
            } catch (ApiError e) {
                answer = Http.obj("code", e.code, "descr", e.getMessage(), "data", e.data);
            }
        }
        Http.send(exchange, 200, answer);
    }

    /** The answer's data, or a whole answer carrying "code". */
    private JsonElement dispatch(Call c) {
        if (!PUBLIC_METHODS.contains(c.name)) {
            c.phone = c.token != null ? phoneByToken.get(c.token) : null;
            c.client = c.phone != null ? clientByPhone.get(c.phone) : null;
            if (c.client == null)
                throw new ApiError(TOKEN_INVALID, "token invalid");
        }
        return switch (c.name) {
            case "getServerTimeRequest" -> Http.obj("time", Http.time(System.currentTimeMillis()));
            case "getGroupRequest" -> Http.obj("companies", data.getAsJsonArray("companies"));
            case "getTaxiInfoRequest" -> taxiInfo(c.arg("company_id"));
            case "getCrewGroupsRequest" -> Http.obj("crewTypes", data.getAsJsonArray("crewTypes"));
            case "getRequirementsRequest" -> Http.obj("items", data.getAsJsonArray("requirements"));
            case "getNewsRequest" -> {
                String group = c.arg("group") != null ? c.arg("group") : c.group;
                JsonArray news = new JsonArray();
                for (JsonElement item : data.getAsJsonArray("news"))
                    if (group == null || group.equals(Http.str(item.getAsJsonObject(), "group")))
                        news.add(item);
                yield Http.obj("news", news);
            }
            case "optionsRequest" -> {
                optionsByDevice.put(String.valueOf(c.arg("device_id")), c.body.deepCopy());
                yield new JsonObject();
            }
            case "getStartAuthRequest" -> sendCode(c);
            case "getFinishAuthRequest" -> {
                String phone = digits(c.arg("phone"));
                if (codeByPhone.get(phone) == null || !codeByPhone.get(phone).equals(c.arg("auth_code")))
                    throw new ApiError(WRONG_CODE, "wrong code");
                codeByPhone.remove(phone);
                yield Http.obj("auth_token", issueToken(phone, null));
            }
            case "getFastAuthRequest" -> {
                if (digits(c.arg("phone")).isEmpty())
                    throw new ApiError(AUTH_FAILED, "no phone");
                String name = (Objects.toString(c.arg("client_name"), "") + " " + Objects.toString(c.arg("client_family"), "")).trim();
                yield Http.obj("auth_token", issueToken(digits(c.arg("phone")), name.isEmpty() ? null : name));
            }
            case "getCheckAuthRequest" -> new JsonObject();
            case "getDeleteAccountRequest" -> {
                if (Http.bool(c.client, "blocked"))
                    throw new ApiError(BLOCKED, "account blocked");
                if (orders.hasActiveOrder(c.phone))
                    throw new ApiError(HAS_ACTIVE_ORDER, "account has an active order");
                clientByPhone.remove(c.phone);
                phoneByToken.values().removeIf(c.phone::equals);
                yield new JsonObject();
            }
            case "getClientInfoRequest" -> {
                JsonArray clients = new JsonArray();
                clients.add(c.client);
                yield Http.obj("clients", clients);
            }
            case "updateClientInfoRequest" -> {
                for (String[] pair : new String[][]{{"name", "name"}, {"email", "email"}, {"birthday", "birthday"},
                        {"use_email_informing", "useEmailInforming"}, {"payment_gate_owner_id", "cardClientId"}})
                    if (c.body.has(pair[0]))
                        c.client.add(pair[1], c.body.get(pair[0]));
                if (c.body.has("favourite_addresses") && c.body.get("favourite_addresses").isJsonArray())
                    c.client.add("favourites", c.body.getAsJsonArray("favourite_addresses").deepCopy());
                yield new JsonObject();
            }
            case "getChangeEmployeeRequest" -> changeEmployee(c);
            case "setFamilyAccountOptionsRequest" -> {
                // The options are the family's as a whole: the app sends the owner's own client id.
                // Its familyAvailable tells of the card (the gateway keeps that), not of the family.
                if (c.id("employeeId") != c.client.get("id").getAsLong())
                    throw new ApiError(NOT_FOUND, "no client " + c.arg("employeeId"));
                for (String[] pair : new String[][]{{"useCash", "familyUseCashless"}, {"useBonus", "familyUseBonus"},
                        {"useBankCard", "familyUseCard"}, {"giftBonus", "giftBonus"}, {"specialBonus", "specialBonus"}})
                    c.client.addProperty(pair[1], Http.bool(c.body, pair[0]));
                c.client.addProperty("familyCardId", c.arg("cardId"));
                yield new JsonObject();
            }
            case "getAccountOperationsHistoryRequest" -> accountHistory(c);
            default -> orders.dispatch(c);
        };
    }

    //region Sessions
    static String digits(String phone) {
        return phone == null ? "" : phone.replaceAll("[^0-9]", "");
    }

    /** Sends a new code to the phone, as an SMS would: printed, and kept for tests. */
    private JsonElement sendCode(Call c) {
        String phone = digits(c.arg("phone")).isEmpty() ? digits(c.arg("mobile_phone")) : digits(c.arg("phone"));
        if (phone.isEmpty())
            throw new ApiError(AUTH_FAILED, "no phone");
        long now = System.currentTimeMillis();
        List<Long> times = codeRequests.computeIfAbsent(phone, p -> new ArrayList<>());
        times.removeIf(time -> now - time > CODE_WINDOW_MS);
        if (times.size() >= MAX_CODE_REQUESTS)
            throw new ApiError(CODE_LIMIT, "too many code requests");
        times.add(now);
        lastSmsCode = String.format(Locale.US, "%04d", random.nextInt(10000));
        codeByPhone.put(phone, lastSmsCode);
        System.out.println("[stub SMS to +" + phone + "] Taxophone code: " + lastSmsCode);
        return new JsonObject();
    }

    /** A new token for the phone; its client is made from the data file's template on first sight, with its own invite code. */
    String issueToken(String phone, String name) {
        JsonObject client = clientByPhone.computeIfAbsent(phone, p -> {
            JsonObject created = data.getAsJsonObject("clientTemplate").deepCopy();
            created.addProperty("id", nextClientId++);
            created.addProperty("phone", "+" + p);
            created.addProperty("name", "");
            created.addProperty("uuid", UUID.randomUUID().toString());
            created.addProperty("referralCode", String.format(Locale.US, "FRIEND%03d", created.get("id").getAsInt()));
            return created;
        });
        if (name != null)
            client.addProperty("name", name);
        String token = UUID.randomUUID().toString().replace("-", "");
        phoneByToken.put(token, phone);
        return token;
    }
    //endregion

    JsonObject company(String idOrKey) {
        for (JsonElement company : data.getAsJsonArray("companies"))
            if (Http.str(company.getAsJsonObject(), "id").equals(idOrKey) || Http.str(company.getAsJsonObject(), "name").equals(idOrKey))
                return company.getAsJsonObject();
        return null;
    }

    /** The company's details; the tariffs text is made from the tariffs of the crew types. */
    private JsonElement taxiInfo(String companyId) {
        JsonObject company = company(String.valueOf(companyId));
        if (company == null)
            throw new ApiError(NOT_FOUND, "no company " + companyId);
        JsonObject info = company.getAsJsonObject("info").deepCopy();
        StringBuilder tariffs = new StringBuilder();
        String currency = data.get("currency").getAsString();
        for (JsonElement type : data.getAsJsonArray("crewTypes")) {
            JsonObject tariff = orders.tariff(type.getAsJsonObject().get("id").getAsInt());
            tariffs.append(String.format(Locale.US, "<p><b>%s</b>: %.0f %s boarding, %.0f %s per km, at least %.0f %s</p>",
                    Http.str(type.getAsJsonObject(), "name"), Http.num(tariff, "boarding", 0), currency,
                    Http.num(tariff, "perKm", 0), currency, Http.num(tariff, "minCost", 0), currency));
        }
        info.addProperty("tariffs", tariffs.toString());
        return info;
    }

    //region Clients
    private static JsonObject employee(JsonObject client, long id) {
        for (JsonElement employee : client.getAsJsonArray("employees"))
            if (employee.getAsJsonObject().get("id").getAsLong() == id)
                return employee.getAsJsonObject();
        throw new ApiError(NOT_FOUND, "no employee " + id);
    }

    /** Adds, edits or deletes a family member; answers the member's id as client_id. */
    private JsonElement changeEmployee(Call c) {
        JsonArray employees = c.client.getAsJsonArray("employees");
        if ("add".equals(c.arg("action"))) {
            if (c.arg("name") == null || c.arg("phone") == null)
                throw new ApiError(NOT_ALLOWED, "name and phone are needed");
            employees.add(Http.obj("id", nextClientId, "name", c.arg("name"), "phone", c.arg("phone")));
            return Http.obj("client_id", nextClientId++);
        }
        JsonObject employee = employee(c.client, c.id("employeeId"));
        if ("delete".equals(c.arg("action")))
            employees.remove(employee);
        for (String key : new String[]{"name", "phone"})
            if (c.arg(key) != null)
                employee.addProperty(key, c.arg(key));
        return Http.obj("client_id", employee.get("id"));
    }

    /** Changes the client's cashless balance ("CASHLESS") or bonus balance ("BONUS") and records it. */
    void operation(String phone, String account, String kind, String title, double sum) {
        JsonObject client = clientByPhone.get(phone);
        if (client == null || sum == 0)
            return;
        String field = "BONUS".equals(account) ? "bonusBalance" : "balance";
        client.addProperty(field, Http.money(Http.num(client, field, 0) + sum));
        operations.computeIfAbsent(phone, p -> new ArrayList<>()).add(Http.obj("id", nextOperationId++, "account", account,
                "operationType", sum > 0 ? "RECEIPT" : "EXPENSE", "operationKind", kind, "title", title, "sum", Math.abs(sum),
                "createTime", Http.time(System.currentTimeMillis())));
    }

    /** A page (offset, limit) of the account's operations, newest first. */
    private JsonElement accountHistory(Call c) {
        String account = Objects.toString(c.arg("account_kind"), "cashless").toUpperCase(Locale.US);
        List<JsonObject> own = new ArrayList<>();
        for (JsonObject operation : operations.getOrDefault(c.phone, List.of()))
            if (account.equals(Http.str(operation, "account")))
                own.add(0, operation);
        JsonArray page = new JsonArray();
        long limit = c.id("limit") > 0 ? c.id("limit") : own.size();
        own.stream().skip(Math.max(0, c.id("offset"))).limit(limit).forEach(operation -> {
            JsonObject item = operation.deepCopy();
            item.remove("account");
            page.add(item);
        });
        return Http.obj("operations", page);
    }
    //endregion
}
