package ru.zenrenix.taxophone.provider.client_info_provider.internal;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import api.OrderApi;
import auth.AuthProvider;
import ru.zenrenix.taxophone.api.zenrenix.helpers.TaxophoneApiParamsKeeper;
import ru.zenrenix.taxophone.provider.client_info_provider.models.AccountHistoryItem;
import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;

/**
 * Blocking client requests. Each throws IOException when the call fails or the server answers a
 * non-zero code (the code is the message).
 */
public class ClientInfoApi {

    private static Gson gson() {
        return new GsonBuilder()
                .excludeFieldsWithModifiers(Modifier.FINAL, Modifier.STATIC, Modifier.TRANSIENT)
                .create();
    }

    /**
     * The clients (accounts) of the rider: answers {"code", "data": {"clients": [client]}}.
     */
    public static List<ClientInfo> getClients(String authToken) throws IOException {
        JsonElement data = OrderApi.readData(OrderApi.getInstance().get(
                TaxophoneApiParamsKeeper.getClientInfoRequest(), authToken, OrderApi.params()));
        List<ClientInfo> clients = gson().fromJson(data.getAsJsonObject().get("clients"),
                new TypeToken<ArrayList<ClientInfo>>() {
                }.getType());
        return clients != null ? clients : new ArrayList<>();
    }

    /**
     * Sends the changed profile fields for the given company.
     */
    public static Boolean updateProfile(String authToken, String garlaVexName, JsonObject data) throws IOException {
        JsonObject body = data.deepCopy();
        body.addProperty("vtm_key", garlaVexName);
        OrderApi.readData(OrderApi.getInstance().post(
                TaxophoneApiParamsKeeper.updateClientInfoRequest(), authToken, body));
        return true;
    }

    /**
     * Adds or changes an employee of the rider's company account; answers {"data": {"client_id"}}.
     */
    public static Integer changeEmployee(String authToken, JsonObject data) throws IOException {
        JsonElement answer = OrderApi.readData(OrderApi.getInstance().post(
                TaxophoneApiParamsKeeper.getChangeEmployeeRequest(), authToken, data));
        return answer.getAsJsonObject().get("client_id").getAsInt();
    }

    public static Boolean changeFamilyAccount(String authToken, JsonObject data) throws IOException {
        OrderApi.readData(OrderApi.getInstance().post(
                TaxophoneApiParamsKeeper.setFamilyAccountOptionsRequest(), authToken, data));
        return true;
    }

    /**
     * One page of balance operations of an account: answers {"data": {"operations": [item]}}.
     * The kind is sent in lower case ("bonus", ...).
     */
    public static List<AccountHistoryItem> getAccountHistory(AccountHistoryItem.AccountKind kind, int accountId,
                                                             int limit, int offset) throws IOException {
        JsonElement data = OrderApi.readData(OrderApi.getInstance().get(
                TaxophoneApiParamsKeeper.getAccountOperationsHistoryRequest(),
                AuthProvider.getInstance().getToken(),
                OrderApi.params("account_kind", kind != null ? kind.name().toLowerCase(Locale.US) : null,
                        "account_id", accountId, "limit", limit, "offset", offset)));
        List<AccountHistoryItem> items = gson().fromJson(data.getAsJsonObject().get("operations"),
                new TypeToken<ArrayList<AccountHistoryItem>>() {
                }.getType());
        return items != null ? items : new ArrayList<>();
    }
}
