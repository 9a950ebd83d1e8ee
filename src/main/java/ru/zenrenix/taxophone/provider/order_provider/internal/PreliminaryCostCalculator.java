/*
 * Sends a preliminary cost request to the order API and returns the parsed estimate, also storing
 * it in OrderManager. The request is serialised with Gson, its attribute values are filled by
 * AttributeMapper from a created order or from defaults, and the resulting JSON is posted with the
 * auth token. A failed build, a missing body, a non-zero code or a parse error ends in an
 * exception rather than a null result.
 */
package ru.zenrenix.taxophone.provider.order_provider.internal;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.lang.reflect.Modifier;

import logging.ErrorLogger;

import retrofit2.Response;

import api.OrderApi;

import errors.ApiErrorException;

import app.order.OrderManager;

import auth.AuthProvider;

import ru.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;
import ru.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryCostRequest;
import ru.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;

/** Расчёт предварительной стоимости заказа */
public class PreliminaryCostCalculator {

    public static OrderPreliminaryInfo calculate(
            OrderPreliminaryCostRequest costRequest,
            CreatedOrder order
    ) throws IOException {
        String token = AuthProvider.getInstance().getToken();
        // The estimated source time is requested only when there is no created order and the
        // request has a departure. The flag is written into the caller's request object.
        boolean needEstimatedTime = order == null && costRequest.isDepartureExists();
        costRequest.setNeedEstimatedSourceTime(needEstimatedTime);

        JsonObject jsonObject = null;

        try {
            // Round-tripping through Gson yields a JsonObject that AttributeMapper can fill under
            // attribute_values. Parse and state errors are logged and leave jsonObject null, which
            // the check below turns into an IOException.
            jsonObject = (JsonObject) JsonParser.parseString(new Gson().toJson(costRequest));
            if (jsonObject != null) {
                jsonObject = AttributeMapper.mapAttributes(
                        jsonObject,
                        (order != null)
                                ? AttributeMapper.buildCreatedOrderAttributes(order)
                                : AttributeMapper.buildDefaultAttributes(),
                        "attribute_values", null, false, false
                );
            }
        } catch (JsonParseException | IllegalStateException e) {
            ErrorLogger.getInstance().logError(e);
        }

        if (jsonObject == null) {
            ErrorLogger.getInstance().logError(
                    PreliminaryCostCalculator.class,
                    "расчет предварительной стоимости",
                    "невозможно произвести расчет стоимости, нет необходимых параметров"
            );
            throw new IOException();
        }

        Response<JsonObject> response = OrderApi.getService().calculateCost(token, jsonObject);
        if (response != null) {
            try {
                JsonObject rootObj = response.body();
                // Retrofit returns a null body for unsuccessful replies, so HTTP errors also end
                // here. This IOException is outside the catch list and reaches the caller with its
                // message.
                if (rootObj == null) {
                    throw new IOException("response body == null");
                }

                int code = rootObj.get("code").getAsInt();
                if (code == 0) {
                    JsonObject orderPreliminaryInfoObj = rootObj.get("data").getAsJsonObject();
                    OrderPreliminaryInfo info = new GsonBuilder()
                            .excludeFieldsWithModifiers(
                                    Modifier.FINAL, Modifier.STATIC, Modifier.TRANSIENT
                            )
                            .create()
                            .fromJson(orderPreliminaryInfoObj, OrderPreliminaryInfo.class);

                    // The estimate is stored before returning, so other code can read it from
                    // OrderManager.
                    OrderManager.getInstance().setPreliminaryInfo(info);
                    return info;
                }

                if (ApiErrorException.isFatalCode(code)) {
                    throw new ApiErrorException();
                }
            } catch (JsonParseException | IllegalStateException | NullPointerException | ClassCastException e) {
                ErrorLogger.getInstance().logError(e);
            }
        }

        throw new IOException();
    }
}
