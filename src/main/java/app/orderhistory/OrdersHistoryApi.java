/*
 * Calls the order-history endpoints through OrderApi and unwraps their JSON envelope, in which a
 * "code" of 0 means success. Fetching requires an authorized session and turns data.orders into
 * history items with Gson. Deleting posts a body that holds at most the order id. Both methods
 * report failure by throwing IOException, and deletion logs the cause first.
 */
package app.orderhistory;

import api.OrderApi;

import auth.AuthProvider;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import logging.ErrorLogger;

import retrofit2.Response;

import ru.zenrenix.taxophone.provider.order_provider.internal.OrderStateFetcher;
import ru.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem;

public class OrdersHistoryApi {
    public static List<OrdersHistoryItem> fetchOrdersHistory(String apiUrl, boolean hasOnlyDigits, String acceptLanguage, int clientId)
            throws JsonParseException, IllegalStateException, IOException {
        // Checked before any network call, so an unauthorized session never sends the request.
        if (!AuthProvider.getInstance().isAuthorized()) {
            throw new IOException("Для выполнения запроса необходима авторизация");
        }

        Response<JsonObject> response = OrderApi.getInstance()
                .loadOrdersHistory(apiUrl, hasOnlyDigits, acceptLanguage, clientId);

        if (response != null && response.isSuccessful()) {
            JsonObject body = response.body();
            if (body == null) {
                throw new IOException();
            }

            // A non-zero code, like an unsuccessful or null response, reaches the IOException at
            // the end.
            int code = body.get("code").getAsInt();
            if (code == 0) {
                JsonArray ordersJsonArray = body.get("data").getAsJsonObject().get("orders").getAsJsonArray();
                // Gson skips transient, static and final fields, so such fields in
                // OrdersHistoryItem keep their defaults instead of values from the JSON.
                GsonBuilder gsonBuilder = new GsonBuilder().excludeFieldsWithModifiers(Modifier.TRANSIENT, Modifier.STATIC, Modifier.FINAL);
                Gson gson = gsonBuilder.create();
                //noinspection AnonymousInnerClassMayBeStatic
                TypeToken<ArrayList<OrdersHistoryItem>> typeToken = new TypeToken<ArrayList<OrdersHistoryItem>>() {
                };
                return gson.fromJson(ordersJsonArray, typeToken.getType());
            }
        }

        throw new IOException();
    }

    /**
     * A null order or an order id of 0 or less yields an empty JSON object, and the delete request
     * is still sent without order_id.
     */
    private static JsonObject createOrderIdBody(OrdersHistoryItem order) {
        try {
            JsonObject jsonObject = new JsonObject();
            if (order == null) {
                return jsonObject;
            }
            if (order.getOrderId() > 0) {
                jsonObject.addProperty("order_id", order.getOrderId());
            }
            return jsonObject;
        } catch (JsonSyntaxException e) {
            ErrorLogger.getInstance().logError(e);
        }
        return null;
    }

    /**
     * order_id Номер заказа
     */
    public static void deleteOrderFromHistory(String apiUrl, OrdersHistoryItem order) throws IOException {
        JsonObject jsonObject = createOrderIdBody(order);

        // A null or empty URL skips the request, logs a warning and ends in the IOException below.
        if (apiUrl != null && !apiUrl.isEmpty()) {
            Response<JsonObject> response = OrderApi.getInstance()
                    .deleteFromHistory(apiUrl, jsonObject);

            if ((response != null) && (response.body() != null)) {
                JsonObject object = response.body();
                try {
                    int code = object.get("code").getAsInt();
                    // Code 0 is the only normal return. Any other code, an unreadable code, or a
                    // missing response or body is logged and then ends in the exception.
                    if (code == 0) {
                        return;
                    }
                } catch (JsonParseException | IllegalStateException e) {
                    ErrorLogger.getInstance()
                            .logError(e);
                }
            } else {
                ErrorLogger.getInstance()
                        .logWarning(OrderStateFetcher.class, "Не удается выполнить удаление заказа из истории, response или response.body = null");
            }
        } else {
            ErrorLogger.getInstance()
                    .logWarning(OrderStateFetcher.class, "Не удается выполнить удаление заказа из истории, отсутсвуют необходимые параметры");
        }

        throw new IOException("Ошибка удаления заказа из истории. Проверьте параметры запроса");
    }
}
