package bundles;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import api.OrderApi;
import app.trip.TripDetails;
import auth.AuthProvider;
import retrofit2.Response;
import ru.zenrenix.taxophone.api.zenrenix.helpers.TaxophoneApiParamsKeeper;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.ActiveOrder;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.BundleItem;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.CreateSybeRaResponse;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.SybeRa;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.SybeRaState;

/**
 * Blocking special transport (bundle) requests. Each throws IOException when the call fails or
 * the server answers a non-zero code.
 */
public class BundleApi {
    private final Gson gson = new GsonBuilder()
            .excludeFieldsWithModifiers(Modifier.FINAL, Modifier.STATIC, Modifier.TRANSIENT)
            .create();

    private <T> List<T> readList(Response<JsonObject> response, String key, Type type) throws IOException {
        JsonElement data = OrderApi.readData(response);
        List<T> list = gson.fromJson(data.getAsJsonObject().get(key), type);
        return list != null ? list : new ArrayList<>();
    }

    /**
     * The rider's bundles: answers {"data": {"bundles": [bundle]}}.
     */
    public List<SybeRa> getOrderBundles(String authToken, String groupId) throws IOException {
        return readList(OrderApi.getInstance().get(TaxophoneApiParamsKeeper.getOrderBundlesRequest(), authToken,
                        OrderApi.params("group_id", groupId)),
                "bundles", new TypeToken<ArrayList<SybeRa>>() {
                }.getType());
    }

    /**
     * The orders of one bundle: answers {"data": {"orders": [item]}}.
     */
    public List<BundleItem> getBundleItems(long bundleId, String authToken, String groupId) throws IOException {
        return readList(OrderApi.getInstance().get(TaxophoneApiParamsKeeper.getOrdersByBundleRequest(), authToken,
                        OrderApi.params("bundle_id", bundleId, "group_id", groupId)),
                "orders", new TypeToken<ArrayList<BundleItem>>() {
                }.getType());
    }

    /**
     * The last count finished bundles: answers {"data": {"bundles": [trip]}}.
     */
    public List<TripDetails> getTripDetails(int count, String authToken, String groupId) throws IOException {
        return readList(OrderApi.getInstance().get(TaxophoneApiParamsKeeper.getOrderBundlesHistoryRequest(), authToken,
                        OrderApi.params("count", count, "group_id", groupId)),
                "bundles", new TypeToken<ArrayList<TripDetails>>() {
                }.getType());
    }

    /**
     * True when special vehicles of at least one crew type can be ordered now.
     */
    public Boolean checkAvailability(String authToken, String groupId) throws IOException {
        SybeRaState state = BundleQueries.loadSybeRaState(authToken, groupId);
        return state != null && state.getCrewTypes() != null && !state.getCrewTypes().isEmpty();
    }

    /**
     * Creates a bundle from the active order's addresses, comment and time and the chosen crew
     * types. The whole answer {"code", "data": {...}} is the result.
     */
    public CreateSybeRaResponse createSybeRa(String authToken, ActiveOrder order, SybeRaState state) throws IOException {
        JsonObject body = new JsonObject();
        body.add("addresses", gson.toJsonTree(order.getAddresses()));
        body.add("comment", gson.toJsonTree(order.getComment()));
        body.add("source_time", gson.toJsonTree(order.getDate()));
        body.add("crew_types", gson.toJsonTree(state.getCrewTypes()));

        Response<JsonObject> response = OrderApi.getInstance().post(
                TaxophoneApiParamsKeeper.createSybeRaRequest(), authToken, body);
        if (response == null || !response.isSuccessful() || response.body() == null)
            throw new IOException();
        return gson.fromJson(response.body(), CreateSybeRaResponse.class);
    }

    /**
     * Cancels the given order of the current bundle.
     */
    public void submitItem(BundleItem item) throws IOException {
        JsonObject body = new JsonObject();
        body.add("order_id", gson.toJsonTree(item.getId()));
        OrderApi.readData(OrderApi.getInstance().post(
                TaxophoneApiParamsKeeper.cancelSybeRaRequest(), AuthProvider.getInstance().getToken(), body));
    }
}
