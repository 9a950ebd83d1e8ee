/*
 * Gives the app one shared client for the geoservice HTTP API. It covers a lookup from coordinates
 * and a radius, a reverse geocode from a text query with many filters, and a time-zone lookup. A
 * private constructor builds an OkHttp client whose interceptors add three headers to every
 * request: a key taken from the selected group, a client type and a JSON content type. It then
 * wraps that client in Retrofit with Gson conversion. Each public call runs synchronously, logs
 * the response or the failure through ErrorLogger, and returns the raw Retrofit response, or null
 * when the call itself threw.
 */
package ru.zenrenix.taxophone.api.tmgeoservice;

import com.google.gson.JsonObject;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Interceptor;

import api.endpoint.RequestInterceptor;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import logging.ErrorLogger;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import search.AddressService;
import app.garlavex.GarlaVexManager;
import tagging.TagInterceptor;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.api.zenrenix.helpers.TaxophoneApiParamsKeeper;

public class GeoserviceClient {
    private static GeoserviceClient instance;

    /**
     * Retrofit proxy created once in the constructor; every public method goes through it, so the
     * interceptors and base URL set there apply to all calls.
     */
    private final TMGeoserviceApiService apiService;
    /**
     * Header names and the client-type value come from the native getters and are read once when
     * this class initializes, which also makes TaxophoneApiParamsKeeper load its native library
     * before the first request.
     */
    private static final String keyHeaderName = TaxophoneApiParamsKeeper.keyHeader();
    private static final String clientTypeHeaderName = TaxophoneApiParamsKeeper.clientTypeIdHeader();
    private static final String clientTypeValue = TaxophoneApiParamsKeeper.clientTypeTaxophoneValue();
    public static final String geocoderSearchMethod = TaxophoneApiParamsKeeper.geocoderSearchMethod();

    private GeoserviceClient() {
        OkHttpClient client = buildHttpClient();

        Retrofit retrofit = new Retrofit.Builder()
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .baseUrl(TaxophoneApplication.instance().getResources().getString(R.string.tm_geoservice_url))
                .build();

        apiService = retrofit.create(TMGeoserviceApiService.class);
    }

    private OkHttpClient buildHttpClient() {
        // One resource value, in milliseconds, serves as the connect, write and read timeout
        // alike.
        int timeoutMs = TaxophoneApplication.instance().getResources().getInteger(R.integer.check_connection_timeout);

        TagInterceptor headerInterceptor = new TagInterceptor("geocoder_api");

        HostnameVerifier hostnameVerifier = (hostname, session) -> acceptAnyHost(hostname, session);

        // Application interceptors run in the order added, so the auth headers are already on the
        // request when RequestInterceptor and the tagging interceptor see it.
        return new OkHttpClient.Builder()
                .hostnameVerifier(hostnameVerifier)
                .connectTimeout(timeoutMs, TimeUnit.MILLISECONDS)
                .writeTimeout(timeoutMs, TimeUnit.MILLISECONDS)
                .readTimeout(timeoutMs, TimeUnit.MILLISECONDS)
                .retryOnConnectionFailure(true)
                .addInterceptor(chain -> addAuthHeaders(chain))
                .addInterceptor(new RequestInterceptor())
                .addInterceptor(headerInterceptor)
                .build();
    }

    /**
     * Lazily creates the single instance with double-checked locking; the second null test inside
     * the lock stops two threads that both saw null from building two clients.
     */
    public static GeoserviceClient getInstance() {
        if (instance == null) {
            synchronized (GeoserviceClient.class) {
                if (instance == null) {
                    instance = new GeoserviceClient();
                }
            }
        }

        return instance;
    }

    // Checks the host name with the platform's default verifier.
    private static boolean acceptAnyHost(String hostname, SSLSession session) {
        return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
    }

    private static okhttp3.Response addAuthHeaders(Interceptor.Chain chain) throws IOException {

        Request request = chain.request();

        // Read on every request, so a change of selected group applies to the next call without
        // rebuilding the client; a null name is sent as an empty header value.
        String selectedGroupName = GarlaVexManager.getInstance().getSelectedGroupName();

        // addHeader appends rather than replaces, so a header of the same name already on the
        // request would be sent twice.
        return chain.proceed(request.newBuilder()
                .addHeader(keyHeaderName, (selectedGroupName == null) ? "" : selectedGroupName)
                .addHeader(clientTypeHeaderName, clientTypeValue)
                .addHeader("Content-Type", "application/json")
                .build());
    }

    /**
     * Blocks the calling thread until the reply arrives. A non-2xx reply is still logged and
     * returned; only an IOException or RuntimeException from execute leads to null, so callers
     * must check both cases.
     */
    public Response<JsonObject> forwardGeocode(double latitude, double longitude, int radius) {
        Call<JsonObject> call = apiService.forwardGeocodeWithTMGeoservice(latitude, longitude, radius);

        try {
            Response<JsonObject> response = call.execute();

            ErrorLogger.getInstance().logResponse(response, "geocoder_api");

            return response;
        } catch (IOException | RuntimeException e) {
            ErrorLogger.getInstance().logError(e);
        }
        return null;
    }

    /**
     * Same synchronous pattern as forwardGeocode: null only when execute throws.
     */
    public Response<JsonObject> getTimezoneByCoords(double latitude, double longitude) {

        Call<JsonObject> call = apiService.getTimezoneByCoords(latitude, longitude);
        try {
            Response<JsonObject> response = call.execute();
            ErrorLogger.getInstance().logResponse(response, "geocoder_api");

            return response;
        } catch (IOException | RuntimeException e) {
            ErrorLogger.getInstance().logError(e);
        }
        return null;
    }

    public Response<JsonObject> reverseGeocode(String location,
                                               String types,
                                               String suffixType,
                                               boolean withAddressDetails,
                                               boolean withLatitudeLongitude,
                                               boolean startWithZoom,
                                               boolean startWithLettersCount,
                                               int radius,
                                               double latitude,
                                               double longitude,
                                               double deviation,
                                               boolean strictSearch,
                                               String language) {
        Call<JsonObject> call = apiService.reverseGeocodeWithTMGeoservice(location,
                types,
                suffixType,
                withAddressDetails,
                withLatitudeLongitude,
                startWithZoom,
                startWithLettersCount,
                radius,
                latitude,
                longitude,
                deviation,
                strictSearch,
                language);

        // The call is handed to AddressService before execute, so it is known there for the whole
        // time this thread is blocked on it.
        AddressService.getInstance().registerCall(call);

        try {
            Response<JsonObject> response = call.execute();
            ErrorLogger.getInstance().logResponse(response, "geocoder_api");

            return response;
        } catch (IOException | RuntimeException e) {

            ErrorLogger.getInstance().logError(e);
        }
        return null;
    }
}
