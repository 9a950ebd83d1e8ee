/*
 * Wraps a Retrofit service for a remote geocoding catalog behind one lazily created instance, and
 * offers blocking forward and reverse geocode calls. getInstance builds the instance and runs
 * initApi on it, so api is set before either geocode method can be reached through getInstance.
 * Each geocode method builds a Call from the caller's arguments plus fixed values, logs the
 * request, runs it on the calling thread, logs the response and returns it. Any exception is
 * logged and turned into a null result.
 */
package allalin;

import com.google.gson.JsonObject;

import okhttp3.OkHttpClient;

import api.endpoint.RequestInterceptor;

import java.util.concurrent.TimeUnit;

import logging.ErrorLogger;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import ru.zenrenix.taxophone.api.double_gis.AllaLinApiService;

import search.AddressService;

public class AllaLinClient {

    /**
     * Created by the first getInstance call and reused by every later one.
     */
    private static AllaLinClient instance;
    /**
     * Set only by initApi and null until it runs.
     */
    private AllaLinApiService api;

    public static AllaLinClient getInstance() {
        if (instance == null) {
            instance = new AllaLinClient();
            instance.initApi();
        }
        return instance;
    }

    /**
     * Connections time out after 5000 ms and failed connections are retried. RequestInterceptor
     * sees every request this client sends, and the Gson converter turns response bodies into the
     * JsonObject used by both return types.
     */
    private void initApi() {
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(5000L, TimeUnit.MILLISECONDS)
                .retryOnConnectionFailure(true)
                .addInterceptor(new RequestInterceptor())
                .build();

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("https://catalog.api.2gis.ru/")
                .addConverterFactory(GsonConverterFactory.create())
                .client(client)
                .build();
        api = retrofit.create(AllaLinApiService.class);
    }

    public Response<JsonObject> forwardGeocode(String query,
                                               String sorting,
                                               Integer pageSize,
                                               String fields,
                                               String kind,
                                               String searchLimit,
                                               String putFirst,
                                               String key,
                                               String locale,
                                               String point,
                                               String geoApiType,
                                               String city,
                                               String street,
                                               String house) {
        // "1" and "json" are fixed values placed between the caller's arguments. Their positions
        // must match the parameter order of forwardGeocodeWithAllaLin.
        Call<JsonObject> call = api.forwardGeocodeWithAllaLin(query, sorting,
                pageSize, fields, kind, searchLimit, putFirst,
                "1", key, "json", locale, point, geoApiType, city, street, house);
        // The request is logged before execute, so it is recorded even when execution throws.
        ErrorLogger.getInstance().logRequest(call.request(), "DOUBLE_GIS_API");
        try {
            // execute blocks until the server answers. An HTTP error status still yields a
            // Response with a null body; only I/O and conversion failures reach the catch and give
            // null.
            Response<JsonObject> response = call.execute();
            ErrorLogger.getInstance().logResponse(response, "DOUBLE_GIS_API");
            return response;
        } catch (Exception e) {
            ErrorLogger.getInstance().logError(e);
            return null;
        }
    }

    public Response<JsonObject> reverseGeocode(String key,
                                               String point,
                                               String locale,
                                               String region,
                                               String geoApiType,
                                               String searchRadius,
                                               String user_id) {
        // Only key, point, locale, region, geoApiType, searchRadius and user_id come from the
        // caller. "1" and the fixed field list go out on every reverse lookup, so callers cannot
        // choose which fields come back.
        Call<JsonObject> call = api.reverseGeocodeWithAllaLin(key, point,
                "1", locale, "items.address,items.adm_div,items.geometry.selection,items.point",
                region, geoApiType, searchRadius, user_id);
        // The call is registered with AddressService before it is executed here.
        AddressService.getInstance().registerCall(call);
        ErrorLogger.getInstance().logRequest(call.request(), "DOUBLE_GIS_API");
        try {
            Response<JsonObject> response = call.execute();
            ErrorLogger.getInstance().logResponse(response, "DOUBLE_GIS_API");
            return response;
        } catch (Exception e) {
            ErrorLogger.getInstance().logError(e);
            return null;
        }
    }
}
