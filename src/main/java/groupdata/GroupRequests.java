package groupdata;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.lang.reflect.Modifier;

import api.OrderApi;
import app.garlavex.GarlaVexManager;
import retrofit2.Response;
import ru.zenrenix.taxophone.api.zenrenix.helpers.TaxophoneApiParamsKeeper;
import ru.zenrenix.taxophone.provider.vtm_group_provider.models.GarlaVexInfo;

/**
 * Blocking requests for the taxi companies and their cities.
 */
public class GroupRequests {

    /**
     * Answers {"code", "data": {"companies": [...]}}. No answer throws IOException; an answer with
     * a non-zero code throws GroupException (the service is reachable but not set up for us).
     */
    public static GarlaVexInfo fetchGroupInfo() throws IOException {
        Response<JsonObject> response = requestGroups();
        if (response == null || !response.isSuccessful() || response.body() == null)
            throw new IOException();

        JsonObject body = response.body();
        if (!body.has("code") || body.get("code").getAsInt() != 0 || !body.has("data"))
            throw new GarlaVexManager.GroupException();

        return new GsonBuilder()
                .excludeFieldsWithModifiers(Modifier.FINAL, Modifier.STATIC, Modifier.TRANSIENT)
                .create()
                .fromJson(body.get("data"), GarlaVexInfo.class);
    }

    /**
     * True when the server answers the company request with code 0; false for any failure, so
     * the caller can switch to the router and try again.
     */
    public static Boolean fetchStatus() {
        Response<JsonObject> response = requestGroups();
        return response != null && response.isSuccessful() && response.body() != null
                && response.body().has("code") && response.body().get("code").getAsInt() == 0;
    }

    private static Response<JsonObject> requestGroups() {
        return OrderApi.getInstance().get(TaxophoneApiParamsKeeper.getGroupRequest(), null, OrderApi.params());
    }
}
