/*
 * Declares the Retrofit calls for an external geocoding service and locator. Each method takes its
 * full URL per call through @Url, so no base path is fixed here, and each returns the reply as a
 * raw Gson JsonObject.
 */
package ru.zenrenix.taxophone.api.yandex;

import com.google.gson.JsonObject;

import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;
import retrofit2.http.Url;

public interface YandexApiService {

    @GET
    Call<JsonObject> forwardGeocodeWithYandex(
            @Url String url,
            @Query("geocode") String geocode,
            @Query("format") String format,
            @Query("lang") String lang,
            @Query("apikey") String apikey
    );

    @GET
    Call<JsonObject> reverseGeocodeWithYandex(
            @Url String url,
            @Query("geocode") String geocode,
            @Query("ll") String ll,
            @Query("spn") String spn,
            @Query("rspn") String rspn,
            @Query("format") String format,
            @Query("lang") String lang,
            @Query("apikey") String apikey
    );

    /**
     * The body is sent exactly as the caller built it, so the caller chooses its media type.
     */
    @POST
    Call<JsonObject> getLocationWithYandexLocator(@Url String url, @Body RequestBody body);
}
