package api;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import api.endpoint.RouteInterceptor;
import auth.AuthProvider;
import logging.ErrorLogger;
import okhttp3.OkHttpClient;
import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import ru.zenrenix.taxophone.api.zenrenix.TaxophoneApiService;
import ru.zenrenix.taxophone.api.zenrenix.helpers.ApiHttpClientFactory;
import ru.zenrenix.taxophone.api.zenrenix.helpers.TaxophoneApiParamsKeeper;

/**
 * Synchronous wrapper over TaxophoneApiService, the taxi server API. Every request method blocks
 * until the answer arrives, so call it off the main thread. It returns the Response for any HTTP
 * status and null when the call itself fails. The server method names come from
 * TaxophoneApiParamsKeeper; parameter and body keys are the server's snake_case names.
 */
public class OrderApi {
    private static final String TAG = "taxophone_api";

    private static OrderApi instance;

    private final TaxophoneApiService service;

    /**
     * Created lazily on first use. The base URL is read once, from the route settings in force
     * then: https://address:port/taxi_caller_api/api_version/.
     */
    public static OrderApi getInstance() {
        if (instance == null)
            synchronized (OrderApi.class) {
                if (instance == null)
                    instance = new OrderApi();
            }
        return instance;
    }

    /**
     * The same instance as getInstance.
     */
    public static OrderApi getService() {
        return getInstance();
    }

    private OrderApi() {
        // The factory returns null when the TLS setup fails; the client then has no pinned CA
        // and the server's certificate is not trusted.
        OkHttpClient.Builder builder = new ApiHttpClientFactory().createHttpClient();
        if (builder == null)
            builder = new OkHttpClient.Builder();

        service = new Retrofit.Builder()
                .client(builder.build())
                .addConverterFactory(GsonConverterFactory.create())
                .baseUrl(new RouteInterceptor().buildBaseUrl())
                .build()
                .create(TaxophoneApiService.class);
    }

    /**
     * Returns "data" of a successful answer with code 0. A failed call, an empty body or a non-zero
     * code throws IOException; a non-zero code becomes the message.
     */
    public static JsonElement readData(Response<JsonObject> response) throws IOException {
        if (response == null || !response.isSuccessful() || response.body() == null)
            throw new IOException();
        JsonObject body = response.body();
        JsonElement code = body.get("code");
        if (code == null || code.getAsInt() != 0)
            throw new IOException(String.valueOf(code));
        return body.get("data");
    }

    //region Generic calls
    public Response<JsonObject> get(String method, String token, Map<String, String> params) {
        return execute(service.get(method, token, params != null ? params : new HashMap<>()));
    }

    public Response<JsonObject> post(String method, String token, JsonObject body) {
        return execute(service.post(method, token, body != null ? body : new JsonObject()));
    }

    private Response<JsonObject> execute(Call<JsonObject> call) {
        ErrorLogger.getInstance().logRequest(call.request(), TAG);
        try {
            Response<JsonObject> response = call.execute();
            ErrorLogger.getInstance().logResponse(response, TAG);
            return response;
        } catch (IOException | RuntimeException e) {
            ErrorLogger.getInstance().logError(e);
            return null;
        }
    }

    /**
     * Query parameters from key/value pairs. Null values are left out.
     */
    public static Map<String, String> params(Object... keysAndValues) {
        Map<String, String> params = new HashMap<>();
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
            if (keysAndValues[i + 1] != null)
                params.put(String.valueOf(keysAndValues[i]), String.valueOf(keysAndValues[i + 1]));
        }
        return params;
    }

    private static String token() {
        return AuthProvider.getInstance().getToken();
    }
    //endregion

    //region Authorization
    public Response<JsonObject> requestCode(String phone, String uid, String mobilePhone) {
        JsonObject body = new JsonObject();
        body.addProperty("phone", phone);
        body.addProperty("uid", uid);
        body.addProperty("mobile_phone", mobilePhone);
        return post(TaxophoneApiParamsKeeper.getStartAuthRequest(), null, body);
    }

    public Response<JsonObject> resendCode(String uid, String phone) {
        JsonObject body = new JsonObject();
        body.addProperty("phone", phone);
        body.addProperty("uid", uid);
        body.addProperty("resend", true);
        return post(TaxophoneApiParamsKeeper.getStartAuthRequest(), null, body);
    }

    /**
     * Answers {"code", "data": {"auth_token"}}.
     */
    public Response<JsonObject> authorize(String uid, String phone, String authCode, String isProductionVtmFrontend,
                                          String driverId, String driverPassword, boolean testUser) {
        JsonObject body = new JsonObject();
        body.addProperty("uid", uid);
        body.addProperty("phone", phone);
        body.addProperty("auth_code", authCode);
        body.addProperty("is_production_vtm_frontend", isProductionVtmFrontend);
        body.addProperty("driver_id", driverId);
        body.addProperty("driver_password", driverPassword);
        body.addProperty("test_user", testUser);
        return post(TaxophoneApiParamsKeeper.getFinishAuthRequest(), null, body);
    }

    /**
     * Registration without a code. Answers {"code", "data": {"auth_token"}}.
     */
    public Response<JsonObject> signIn(String uid, String phone, String clientName, String clientFamily, boolean testUser) {
        JsonObject body = new JsonObject();
        body.addProperty("uid", uid);
        body.addProperty("phone", phone);
        body.addProperty("client_name", clientName);
        body.addProperty("client_family", clientFamily);
        body.addProperty("test_user", testUser);
        return post(TaxophoneApiParamsKeeper.getFastAuthRequest(), null, body);
    }

    /**
     * Code 0 while the stored token is valid.
     */
    public Response<JsonObject> checkAuthorization(String phone) {
        return get(TaxophoneApiParamsKeeper.getCheckAuthRequest(), token(), params("phone", phone));
    }

    public Response<JsonObject> deleteAccount(String token) {
        return post(TaxophoneApiParamsKeeper.getDeleteAccountRequest(), token, null);
    }

    /**
     * Sends {"options": {...}} for the device; the device id goes into the body as "device_id".
     */
    public Response<JsonObject> postOptions(String deviceId, JsonObject payload) {
        JsonObject body = payload.deepCopy();
        body.addProperty("device_id", deviceId);
        return post(TaxophoneApiParamsKeeper.optionsRequest(), token(), body);
    }
    //endregion

    //region Orders
    /**
     * Answers {"code", "data": {"orders": [order state]}}.
     */
    public Response<JsonObject> getOrdersState(String token, boolean cashlessNotAllowed, String timestamp, String vtmKey) {
        return get(TaxophoneApiParamsKeeper.getMyOrdersRequest(), token,
                params("cashless_not_allowed", cashlessNotAllowed, "timestamp", timestamp, "vtm_key", vtmKey));
    }

    /**
     * Answers {"code", "data": order state}. orderTime is the time of the last route point already
     * received; null values are not sent.
     */
    public Response<JsonObject> fetchOrderState(String token, String orderId, boolean byQuery, String orderTime,
                                                boolean needExtraCost, boolean isActiveOrder, boolean needLastPoint,
                                                boolean cashlessNotAllowed, String ignoredOrderIds, String vtmKey) {
        return get(TaxophoneApiParamsKeeper.getOrderStateRequest(), token,
                params("order_id", orderId, "by_query", byQuery, "last_time", orderTime,
                        "need_extra_cost", needExtraCost, "is_active", isActiveOrder,
                        "need_last_point", needLastPoint, "cashless_not_allowed", cashlessNotAllowed,
                        "ignored_order_ids", ignoredOrderIds, "vtm_key", vtmKey));
    }

    /**
     * Answers {"code", "data": preliminary cost info}.
     */
    public Response<JsonObject> calculateCost(String token, JsonObject costRequest) {
        return post(TaxophoneApiParamsKeeper.calcOrderCostRequest(), token, costRequest);
    }

    public Response<JsonObject> sendPaymentInfo(String token, JsonObject payment) {
        return post(TaxophoneApiParamsKeeper.setOrderPaymentDetailsRequest(), token, payment);
    }

    public Response<JsonObject> postFeedback(String token, JsonObject feedback) {
        return post(TaxophoneApiParamsKeeper.feedBackRequest(), token, feedback);
    }

    public Response<JsonObject> postPhoto(String token, JsonObject photo) {
        return post(TaxophoneApiParamsKeeper.feedBackPhotoRequest(), token, photo);
    }

    /**
     * Answers {"code", "data": {"photo"}}.
     */
    public Response<JsonObject> getOrderPhoto(String token, long orderId, int photoId) {
        return get(TaxophoneApiParamsKeeper.getFeedBackPhotoRequest(), token,
                params("order_id", orderId, "number", photoId));
    }

    /**
     * method is the history method name. Answers {"code", "data": {"orders": [history item]}}.
     */
    public Response<JsonObject> loadOrdersHistory(String method, boolean onlyDigits, String language, int clientId) {
        return get(method, token(), params("only_digits", onlyDigits, "language", language, "client_id", clientId));
    }

    public Response<JsonObject> deleteFromHistory(String method, JsonObject order) {
        return post(method, token(), order);
    }
    //endregion

    //region Server data
    /**
     * Answers {"code", "data": {"time"}}.
     */
    public Response<JsonObject> getServerTime() {
        return get(TaxophoneApiParamsKeeper.getServerTimeRequest(), null, params());
    }

    /**
     * The company's name, contacts, tariff and agreement texts: answers {"code", "data": {...}}.
     */
    public Response<JsonObject> getTaxiInfo(String companyId) {
        return get(TaxophoneApiParamsKeeper.getTaxiInfoRequest(), token(), params("company_id", companyId));
    }

    /**
     * Answers {"code", "data": {"photo"}}.
     */
    public Response<JsonObject> getCarPhoto(String token, int crewId) {
        return get(TaxophoneApiParamsKeeper.getCarPhotoRequest(), token, params("crew_id", crewId));
    }

    /**
     * Answers {"code", "data": {"photo"}}.
     */
    public Response<JsonObject> getDriverPhoto(String token, int crewId) {
        return get(TaxophoneApiParamsKeeper.getDriverPhotoRequest(), token, params("crew_id", crewId));
    }
    //endregion

    //region Special transport
    /**
     * Answers {"code", "data": {"specialTransports": [...]}}.
     */
    public Response<JsonObject> getSybeRaTypes(String token, String groupId) {
        return get(TaxophoneApiParamsKeeper.getSybeRaTypesRequest(), token, params("group_id", groupId));
    }

    /**
     * Answers {"code", "data": special transport state}.
     */
    public Response<JsonObject> findVehiclesForSybeRa(String token, String groupId) {
        return get(TaxophoneApiParamsKeeper.findVehiclesForSybeRaRequest(), token, params("group_id", groupId));
    }
    //endregion
}
