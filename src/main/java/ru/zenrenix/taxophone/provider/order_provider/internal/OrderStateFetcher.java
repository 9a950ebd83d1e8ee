/*
 * Fetches the state of an order from the order API and turns the JSON reply into an
 * OrderForStateResponse. The public methods wrap private fetchers in RxJava types: a Flowable that
 * polls every ten seconds, and three Singles for one-off lookups. Three fetchers go through
 * requestOrderState, which gathers flags from OrderManager, OrderIgnoreList and GarlaVexManager,
 * records the round-trip time in OrderManager and copies the last route point's time back into it.
 * The simple path uses requestOrderStateBasic, which sends only the token, the id and the
 * extra-cost flag. A non-zero reply code or a missing body ends in an exception.
 */
package ru.zenrenix.taxophone.provider.order_provider.internal;

import android.text.TextUtils;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import io.reactivex.Flowable;
import io.reactivex.Single;

import java.io.IOException;
import java.lang.reflect.Modifier;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import logging.ErrorLogger;

import retrofit2.Response;

import api.OrderApi;

import auth.AuthProvider;

import app.state.ToggleStore;

import app.garlavex.GarlaVexManager;

import app.order.OrderManager;

import app.flags.OrderIgnoreList;

import errors.ApiErrorException;

import crewdata.AnimatedPosition;
import mapdata.Route;

import ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.OrderForStateResponse;

import utils.DateUtils;

/** Запрашивает состояние заказа с сервера и мапит его на нужные модели */
public class OrderStateFetcher {

    /**
     * Each tick issues the same request, with the formatted time and the last-point flag set.
     */
    private static OrderForStateResponse pollOrderState(
            String orderId, Long intervalCount
    ) throws Exception {
        return requestOrderState(orderId, false, true, true);
    }

    private static OrderForStateResponse fetchOrderStateById(long orderId) throws Exception {
        return requestOrderState(String.valueOf(orderId), false, false, true);
    }

    /**
     * The query variant sets the query flag and sends neither the formatted time nor the
     * last-point flag, unlike the id variant above.
     */
    private static OrderForStateResponse fetchOrderStateByQuery(String orderId) throws Exception {
        return requestOrderState(orderId, true, false, false);
    }

    private static OrderForStateResponse fetchOrderStateSimple(String orderId) throws Exception {
        return requestOrderStateBasic(orderId);
    }

    /**
     * Shared request path. The boolean arguments are passed straight to fetchOrderState;
     * includeOrderId only decides whether OrderManager's formatted time is sent in its slot.
     */
    private static OrderForStateResponse requestOrderState(
            String orderId, boolean queryFlag, boolean includeOrderId, boolean acceptLastPoint
    ) throws IOException {
        // A non-empty id without a token fails before any network call, while an empty id passes
        // this check even when the token is null.
        if (!TextUtils.isEmpty(orderId) && AuthProvider.getInstance().getToken() == null) {
            ErrorLogger.getInstance().logWarning(
                    OrderStateFetcher.class,
                    "Не удается выполнить удаление заказа из истории, отсутсвуют необходимые параметры"
            );
            throw new IOException();
        }

        String orderIdParam = includeOrderId ? OrderManager.getInstance().getFormattedTime() : null;
        String token = AuthProvider.getInstance().getToken();
        // Timing starts before the flag lookups and the call, so the value stored after the
        // response covers that work plus the round trip, in milliseconds.
        long requestStartTime = System.currentTimeMillis();
        boolean hasExtraCost = OrderManager.getInstance().hasExtraCost();

        Order currentOrder = OrderManager.getInstance().getCurrentOrder();
        // The order counts as active when its status is one of the three listed values, or
        // whenever OrderManager reports it editable. A null order or a null status gives false.
        boolean isActiveOrder = currentOrder != null &&
                currentOrder.getStatus() != null &&
                (currentOrder.getStatus().equals("in_queue") ||
                        currentOrder.getStatus().equals("crew_assigned") ||
                        currentOrder.getStatus().equals("moving_to_source_address") ||
                        OrderManager.getInstance().isEditable());

        boolean cashlessNotAllowed = !OrderManager.getInstance().isCashlessAllowed();

        // The id collection is rendered through toString with its brackets stripped, so [12, 34]
        // becomes "12, 34".
        String ignoredOrders = OrderIgnoreList.getIgnoredOrderIds().toString()
                .replaceAll("[\\[\\]]", "");

        if (!ignoredOrders.isEmpty()) {
            // If the requested id occurs anywhere in that text, even inside a longer id, the text
            // is used as a regex against itself. For a plain list such as "12, 34" this empties
            // it, so no ignore list is sent. The trims below drop one stray comma at either end.
            if (ignoredOrders.contains(orderId)) {
                ignoredOrders = ignoredOrders.replaceAll(ignoredOrders, "");
            }
            if (ignoredOrders.startsWith(",")) {
                ignoredOrders = ignoredOrders.substring(1);
            }
            if (ignoredOrders.endsWith(",")) {
                ignoredOrders = ignoredOrders.substring(0, ignoredOrders.length() - 1);
            }
        }

        String selectedGroup = GarlaVexManager.getInstance().getSelectedGroupName();

        // An empty ignore list is sent as null.
        Response<JsonObject> response = OrderApi.getService().fetchOrderState(
                token, orderId, queryFlag, orderIdParam, hasExtraCost,
                isActiveOrder, acceptLastPoint, cashlessNotAllowed,
                ignoredOrders.isEmpty() ? null : ignoredOrders,
                selectedGroup
        );

        long requestEndTime = System.currentTimeMillis();
        // mergeRouteInto later reads this value as its time argument.
        OrderManager.getInstance().setOrderCreationTime(requestEndTime - requestStartTime);

        if (response != null && response.isSuccessful() && response.body() != null) {
            // Enabled on any successful reply with a body, before the code inside it is checked.
            ToggleStore.getInstance().enable();

            JsonObject rootObj = response.body();
            int code = rootObj.get("code").getAsInt();

            if (code == 0) {
                JsonObject orderWithCrewObj = rootObj.get("data").getAsJsonObject();
                // Gson skips final, static and transient fields of the model while filling it.
                OrderForStateResponse orderWithCrew = new GsonBuilder()
                        .excludeFieldsWithModifiers(
                                Modifier.FINAL, Modifier.STATIC, Modifier.TRANSIENT
                        )
                        .create()
                        .fromJson(orderWithCrewObj, OrderForStateResponse.class);

                return applyLastPointTime(orderWithCrew);
            }

            ErrorLogger.getInstance().logWarning(
                    OrderStateFetcher.class,
                    String.format(
                            Locale.US,
                            "Не удается выполнить метод проверки статуса заказа, код ошибки %d",
                            code
                    )
            );

            // Codes that ApiErrorException treats as fatal raise it; any other non-zero code
            // becomes an IOException that carries the code as its message.
            if (ApiErrorException.isFatalCode(code)) {
                throw new ApiErrorException();
            }
            throw new IOException(String.valueOf(code));
        }

        ErrorLogger.getInstance().logWarning(
                OrderStateFetcher.class,
                "Не удается выполнить удаление заказа из истории, response или response.body = null"
        );
        throw new IOException();
    }

    /**
     * Reduced form of requestOrderState with the same token check. The query, active, last-point,
     * cashless, ignore-list and group arguments are false or null, no time is recorded, the last
     * point is not read, and every non-zero code becomes an IOException.
     */
    private static OrderForStateResponse requestOrderStateBasic(String orderId) throws IOException {
        if (!TextUtils.isEmpty(orderId) && AuthProvider.getInstance().getToken() == null) {
            ErrorLogger.getInstance().logWarning(
                    OrderStateFetcher.class,
                    "Не удается выполнить удаление заказа из истории, отсутсвуют необходимые параметры"
            );
            throw new IOException();
        }

        String token = AuthProvider.getInstance().getToken();
        boolean hasExtraCost = OrderManager.getInstance().hasExtraCost();

        Response<JsonObject> response = OrderApi.getService().fetchOrderState(
                token, orderId, false, null, hasExtraCost,
                false, false, false, null, null
        );

        if (response != null && response.isSuccessful() && response.body() != null) {
            ToggleStore.getInstance().enable();

            JsonObject rootObj = response.body();
            int code = rootObj.get("code").getAsInt();

            if (code == 0) {
                JsonObject orderWithCrewObj = rootObj.get("data").getAsJsonObject();
                return new GsonBuilder()
                        .excludeFieldsWithModifiers(
                                Modifier.FINAL, Modifier.STATIC, Modifier.TRANSIENT
                        )
                        .create()
                        .fromJson(orderWithCrewObj, OrderForStateResponse.class);
            }

            ErrorLogger.getInstance().logWarning(
                    OrderStateFetcher.class,
                    String.format(
                            Locale.US,
                            "Не удается выполнить метод проверки статуса заказа, код ошибки %d",
                            code
                    )
            );
            throw new IOException(String.valueOf(code));
        }

        ErrorLogger.getInstance().logWarning(
                OrderStateFetcher.class,
                "Не удается выполнить удаление заказа из истории, response или response.body = null"
        );
        throw new IOException();
    }

    public static Flowable<OrderForStateResponse> observeOrderState() {
        Order currentOrder = OrderManager.getInstance().getCurrentOrder();
        String orderId = String.valueOf(currentOrder != null ? currentOrder.getId() : 0L);

        // The id is read once when this method runs, so a later change of current order does not
        // reach the running stream, and with no current order the id is "0". The first request
        // fires immediately, then every 10000 ms, and an exception from a poll ends the stream
        // with an error.
        return Flowable
                .interval(0L, 10000L, TimeUnit.MILLISECONDS)
                .map(count -> pollOrderState(orderId, count));
    }

    public static Single<OrderForStateResponse> loadOrderStateById(long orderId) {
        // fromCallable defers the blocking request until subscription and delivers any thrown
        // exception as the Single's error; the same holds for the two loaders below.
        return Single.fromCallable(() -> fetchOrderStateById(orderId));
    }

    public static Single<OrderForStateResponse> loadOrderStateByQuery(String query) {
        return Single.fromCallable(() -> fetchOrderStateByQuery(query));
    }

    public static Single<OrderForStateResponse> loadOrderStateSimple(String orderId) {
        return Single.fromCallable(() -> fetchOrderStateSimple(orderId));
    }

    /**
     * Stores the formatted time of the last route point as OrderManager's saved code and returns
     * the response unchanged. A missing route, a null or empty list, or a null last point skips
     * the store.
     */
    private static OrderForStateResponse applyLastPointTime(OrderForStateResponse response) {
        Route route = response.getRoute();
        if (route == null) {
            return response;
        }

        List<AnimatedPosition> positions = route.getPositions();
        if (positions == null || positions.isEmpty()) {
            return response;
        }

        AnimatedPosition lastPoint = positions.get(positions.size() - 1);
        if (lastPoint == null) {
            return response;
        }

        Date lastPointTime = lastPoint.getTime();
        OrderManager.getInstance().setSavedCode(DateUtils.formatDate(lastPointTime));
        return response;
    }
}
