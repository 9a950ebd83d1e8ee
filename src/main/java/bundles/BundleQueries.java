/*
 * Fetches special transport data through OrderApi's service and unwraps the server envelope
 * {"code", "data"}. Both loaders pass the raw response through readData, which throws IOException
 * unless a body exists and its code is 0. They then hand the "data" object to a fresh Gson.
 */
package bundles;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.util.List;

import api.OrderApi;
import retrofit2.Response;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.SpecialTransport;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.SybeRaState;

/**
 * Blocking special transport requests. Each throws IOException for a failed request, an empty
 * body or a non-zero "code".
 */
public class BundleQueries {

    public static List<SpecialTransport> loadSpecialTransports(String authToken, String groupId) throws IOException {
        JsonObject data = readData(OrderApi.getService().getSybeRaTypes(authToken, groupId));
        // The list comes from the "specialTransports" member of data, and Gson gives null when
        // that member is absent.
        return new Gson().fromJson(data.get("specialTransports"), new TypeToken<List<SpecialTransport>>() {
        }.getType());
    }

    public static SybeRaState loadSybeRaState(String authToken, String groupId) throws IOException {
        JsonObject data = readData(OrderApi.getService().findVehiclesForSybeRa(authToken, groupId));
        return new Gson().fromJson(data, SybeRaState.class);
    }

    private static JsonObject readData(Response<JsonObject> response) throws IOException {
        JsonObject body = response != null ? response.body() : null;
        if (body == null) {
            throw new IOException("response body == null");
        }
        JsonElement code = body.get("code");
        // A missing code fails just like a non-zero one. The exception message is the code's JSON
        // text, e.g. "3", or "null" when there is no code.
        if (code == null || code.getAsInt() != 0) {
            throw new IOException(String.valueOf(code));
        }
        return body.getAsJsonObject("data");
    }
}
