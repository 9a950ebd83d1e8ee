package ru.zenrenix.taxophone.provider.order_provider.internal;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import address.Address2;

import api.OrderApi;

import app.order.OrderManager;
import app.orderstore.OrderStore;
import app.payments.PaymentManager;

import auth.AuthProvider;

import cancel.CancelReason;

import preferences.AppPreferences;

import crewtypes.CrewTypeManager;

import geo.MapPoint;

import requirements.RequirementsManager;

import retrofit2.Response;

import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.api.zenrenix.helpers.TaxophoneApiParamsKeeper;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.OrderDraft;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.create_order_request.OrderForCreatingResponse;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.OrderForStateResponse;
import ru.zenrenix.taxophone.provider.payment_provider.models.BankCard;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentOptions;
import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement;

/**
 * The order calls to the taxi server (create, check, update, cancel, finish, route) and what is
 * kept about orders on the device. Bodies use the server's snake_case names; an address is
 * {"title","subtitle","entrance","comment","lat","lon"}, a requirement value {"id","bool_value"|
 * "num_value"|"str_value"}. A failed call or a non-zero code ends in IOException.
 */
public class OrderStorage {

    private volatile boolean syncInProgress;

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(TaxophoneApplication.instance());
    }

    private static Order currentOrder() {
        return OrderStore.getInstance().getCurrentOrder();
    }

    /** Sends the body to the server method and returns the answer's "data". */
    private JsonElement post(String method, JsonObject body) throws IOException {
        syncInProgress = true;
        try {
            return OrderApi.readData(OrderApi.getInstance().post(method, AuthProvider.getInstance().getToken(), body));
        } finally {
            syncInProgress = false;
        }
    }

    // ---- server calls ----

    /** Code 0 carries the new order's id; any other code comes back as it is, with the reason. The car picked for the order goes as crew_id. */
    public OrderForCreatingResponse createOrder(String clientId, OrderDraft draft) throws IOException {
        JsonObject body = new JsonObject();
        body.addProperty("client_id", clientId);
        body.addProperty("crew_group_id", CrewTypeManager.getInstance().getSelectedCrewTypeId());
        JsonArray addresses = new JsonArray();
        for (Address2 address : draft.getAddresses()) {
            if (address != null) {
                addresses.add(toJson(address.getTitle(), address.getSubtitle(), address.getEntrance(),
                        address.getComment(), address.getLatitude(), address.getLongitude()));
            }
        }
        body.add("addresses", addresses);
        body.addProperty("comment", draft.getComment());
        if (!draft.isSourceTimeNow()) {
            body.addProperty("source_time", draft.getOrderTime());
        }
        body.addProperty("recipient_phone", draft.getRecipientPhone());
        body.addProperty("flight_number", draft.getFlightNumber());
        PaymentOptions payment = PaymentManager.getInstance().getPaymentOptions();
        body.addProperty("payment_type", payment.getPaymentMethod());
        body.addProperty("card_id", payment.getSelectedCardId());
        body.addProperty("use_bonus", payment.isBonusUsed());
        body.addProperty("promo_code", AppPreferences.getInstance().getPromoCode());
        body.add("attributes", selectedAttributes(CrewTypeManager.getInstance().getSelectedCrewType()));
        if (draft.getSelectedCrew() != null) {
            body.addProperty("crew_id", draft.getSelectedCrew().getId());
        }

        syncInProgress = true;
        try {
            Response<JsonObject> response = OrderApi.getInstance().post(TaxophoneApiParamsKeeper.getCreateOrderRequest(),
                    AuthProvider.getInstance().getToken(), body);
            if (response == null || !response.isSuccessful() || response.body() == null) {
                throw new IOException("create order response error");
            }
            return new Gson()
                    .fromJson(response.body(), OrderForCreatingResponse.class);
        } finally {
            syncInProgress = false;
        }
    }

    /** The order about to be created, with the requirement values chosen for it. */
    public JsonObject buildCheckRequest(long orderId) {
        JsonObject body = new JsonObject();
        body.addProperty("order_id", orderId);
        body.addProperty("crew_group_id", CrewTypeManager.getInstance().getSelectedCrewTypeId());
        body.add("requirements", selectedAttributes(CrewTypeManager.getInstance().getSelectedCrewType()));
        return body;
    }

    /** Asks whether the order can be created; code 135 says no, with the reason. */
    public CreatedOrder.CheckResult checkOrder(JsonObject request) throws IOException {
        syncInProgress = true;
        try {
            Response<JsonObject> response = OrderApi.getInstance().post(TaxophoneApiParamsKeeper.checkCodeRequest(),
                    AuthProvider.getInstance().getToken(), request);
            if (response == null || !response.isSuccessful() || response.body() == null) {
                throw new IOException("check order response error");
            }
            JsonObject body = response.body();
            CreatedOrder.CheckResult result = new CreatedOrder.CheckResult();
            result.code = body.get("code").getAsInt();
            JsonObject data = body.has("data") && body.get("data").isJsonObject() ? body.getAsJsonObject("data") : null;
            result.message = data != null && data.has("message") ? data.get("message").getAsString() : null;
            result.canCreateOrder = result.code == 0
                    || data != null && data.has("can_create_order") && data.get("can_create_order").getAsBoolean();
            return result;
        } finally {
            syncInProgress = false;
        }
    }

    /**
     * Sends the order's route, comment, phone (of the one the car is for), tariff, requirement values
     * (an acceleration among them) and pre-order time, under the names the create sends them, as the order screen edited them: its working copy (OrderManager's created order), or the
     * order as it is when there is none.
     */
    public void updateOrder(Order order) throws IOException {
        CreatedOrder edited = OrderManager.getInstance().getCreatedOrder();
        JsonObject body = new JsonObject();
        body.addProperty("order_id", order.getId());
        JsonArray addresses = new JsonArray();
        for (Address2 address : edited != null ? edited.getAddresses() : order.getEditableAddresses()) {
            if (address != null) {
                addresses.add(toJson(address.getTitle(), address.getSubtitle(), address.getEntrance(),
                        address.getComment(), address.getLatitude(), address.getLongitude()));
            }
        }
        body.add("addresses", addresses);
        body.addProperty("comment", edited != null ? edited.getComment() : order.getComment());
        body.addProperty("recipient_phone", edited != null ? edited.getPhone() : order.getRecipientPhone());
        Integer crewGroupId = edited != null ? edited.getCrewGroupId() : Integer.valueOf(order.getCrewGroupId());
        body.addProperty("crew_group_id", crewGroupId);
        if (edited != null ? edited.isPreOrder() : order.isPreOrder()) {
            body.addProperty("source_time", edited != null ? edited.getOrderTime() : order.getOrderTime());
        }
        body.add("attributes", selectedAttributes(crewGroupId != null ? CrewTypeManager.getInstance().getCrewTypeById(crewGroupId) : null));
        post(TaxophoneApiParamsKeeper.updateOrderRequest(), body);
        // The order keeps the route the server took: its next state is merged over the order's own route.
        if (edited != null) {
            order.setAddresses(edited.getAddresses());
        }
    }

    /** Saving the current order sends its changes. */
    public void saveOrder(Order order) throws IOException {
        updateOrder(order);
    }

    public void cancelOrder(Order order) throws IOException {
        JsonObject body = new JsonObject();
        body.addProperty("order_id", order.getId());
        body.addProperty("cancel_reason", order.getCancelReason());
        post(TaxophoneApiParamsKeeper.cancelOrderRequest(), body);
    }

    /** The reasons the server offers for cancelling the order: data {"reasons":[{"name"}]}. */
    public List<CancelReason> getCancelReasons(Order order) throws IOException {
        JsonObject body = new JsonObject();
        body.addProperty("order_id", order.getId());
        JsonElement data = post(TaxophoneApiParamsKeeper.getOrderCancelReasonsRequest(), body);
        List<CancelReason> reasons = new ArrayList<>();
        JsonArray list = data != null && data.isJsonObject() ? data.getAsJsonObject().getAsJsonArray("reasons") : null;
        if (list != null) {
            for (JsonElement reason : list) {
                reasons.add(new Gson().fromJson(reason, CancelReason.class));
            }
        }
        return reasons;
    }

    /** What cancelling the order now costs the rider: data {"penalty"}. */
    public double getCancelPenalty(Order order) throws IOException {
        JsonObject body = new JsonObject();
        body.addProperty("order_id", order.getId());
        JsonElement data = post(TaxophoneApiParamsKeeper.getCancelOrderPenaltyRequest(), body);
        return data != null && data.isJsonObject() && data.getAsJsonObject().has("penalty")
                ? data.getAsJsonObject().get("penalty").getAsDouble() : 0;
    }

    /** The rider tells the driver waiting at the place that they are coming out. */
    public void clientIsComing(Order order) throws IOException {
        JsonObject body = new JsonObject();
        body.addProperty("order_id", order.getId());
        post(TaxophoneApiParamsKeeper.clientIsComingRequest(), body);
    }

    /** The rider is done with the order, so the server takes it off the rider's list. */
    public void removeOrder(Order order) throws IOException {
        JsonObject body = new JsonObject();
        body.addProperty("order_id", order.getId());
        post(TaxophoneApiParamsKeeper.clientFinishOrderRequest(), body);
    }

    /** The route the car really drove: data {"points":[{"lat","lon"}]}. */
    public ArrayList<MapPoint> getRoute(long orderId) throws IOException {
        JsonObject body = new JsonObject();
        body.addProperty("order_id", orderId);
        JsonElement data = post(TaxophoneApiParamsKeeper.getFactOrderRouteRequest(), body);
        ArrayList<MapPoint> route = new ArrayList<>();
        JsonArray points = data != null && data.isJsonObject() ? data.getAsJsonObject().getAsJsonArray("points") : null;
        if (points != null) {
            for (JsonElement point : points) {
                JsonObject p = point.getAsJsonObject();
                route.add(new MapPoint(p.get("lat").getAsDouble(), p.get("lon").getAsDouble()));
            }
        }
        return route;
    }

    /** The full state of an order the list only summed up. */
    public OrderForStateResponse loadDetails(OrderForStateResponse response) {
        return OrderStateFetcher.loadOrderStateById(response.getOrderId()).blockingGet();
    }

    public boolean isSyncInProgress() {
        return syncInProgress;
    }

    private static JsonObject toJson(String title, String subtitle, String entrance, String comment,
                                     double latitude, double longitude) {
        JsonObject json = new JsonObject();
        json.addProperty("title", title);
        json.addProperty("subtitle", subtitle);
        json.addProperty("entrance", entrance);
        json.addProperty("comment", comment);
        json.addProperty("lat", latitude);
        json.addProperty("lon", longitude);
        return json;
    }

    /** The values of the requirements chosen for the crew type. */
    private static JsonArray selectedAttributes(CrewType crewType) {
        JsonArray attributes = new JsonArray();
        for (Requirement requirement : RequirementsManager.getInstance().getSelectedFor(crewType)) {
            Requirement.Value value = requirement.getValue();
            JsonObject attribute = new JsonObject();
            attribute.addProperty("id", requirement.getRequirementId());
            switch (value.getValueType()) {
                case BOOL:
                    attribute.addProperty("bool_value", value.getBooleanValue());
                    break;
                case NUM:
                case NUM_LIST:
                    attribute.addProperty("num_value", value.getNumberValue());
                    break;
                default:
                    attribute.addProperty("str_value", value.getStringValue());
                    break;
            }
            attributes.add(attribute);
        }
        return attributes;
    }

    // ---- kept on the device ----

    /** The route is worked out once the draft has a destination. */
    public boolean isRouteNeeded() {
        OrderDraft draft = OrderManager.getInstance().getOrderDraft();
        return draft != null && draft.isRouteRequired() && draft.getAddresses().size() > 1;
    }

    public List<BankCard> getCards() {
        return PaymentManager.getInstance().getCardList();
    }

    public boolean containsCard(String cardId, List<BankCard> cards) {
        for (BankCard card : cards) {
            if (card != null && card.getId().equalsIgnoreCase(cardId)) {
                return true;
            }
        }
        return false;
    }

    /** The requirements (JSON) checked for the order in this group; null when none. */
    public String getRequirements(String orderId, String group) {
        return prefs().getString("order_requirements_" + group + "_" + orderId, null);
    }

    public void saveRequirements(String requirements, String orderId, String group) {
        prefs().edit().putString("order_requirements_" + group + "_" + orderId, requirements).apply();
    }

    public void markOrderSeen(String orderId, String group) {
        prefs().edit().putBoolean("order_seen_" + group + "_" + orderId, true).apply();
    }

    public boolean hasActivePreOrder() {
        for (Order order : OrderStore.getInstance().getOrders()) {
            if (order != null && order.isPreOrder() && order.isActive()) {
                return true;
            }
        }
        return false;
    }

    public boolean hasOrderedTariffs() {
        Order order = currentOrder();
        return order != null && order.getTariffs() != null && !order.getTariffs().isEmpty();
    }

    public boolean hasOrderedTariffsFor(List<Integer> tariffIds) {
        return tariffIds != null && !tariffIds.isEmpty();
    }

    /** The current order still has to be paid. */
    public boolean hasPendingPayment() {
        Order order = currentOrder();
        return order != null && order.isPaymentRequired() && !order.isPaid();
    }

    /** The trip is over and only the payment is missing. */
    public boolean isWaitingForPayment() {
        Order order = currentOrder();
        return hasPendingPayment() && order.isCompleted();
    }

    public boolean isCancelAllowed() {
        Order order = currentOrder();
        return order != null && Order.getCancelableStatuses().contains(order.getStatus());
    }
}
