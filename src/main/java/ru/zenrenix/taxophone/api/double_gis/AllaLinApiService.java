package ru.zenrenix.taxophone.api.double_gis;

import com.google.gson.JsonObject;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

/**
 * The AllaLin (2GIS) catalog API at catalog.api.2gis.ru. Null arguments are left out of the query.
 */
public interface AllaLinApiService {

    /**
     * Address search by text.
     */
    @GET("3.0/items")
    Call<JsonObject> forwardGeocodeWithAllaLin(@Query("q") String query,
                                               @Query("sort") String sorting,
                                               @Query("page_size") Integer pageSize,
                                               @Query("fields") String fields,
                                               @Query("type") String kind,
                                               @Query("search_limit") String searchLimit,
                                               @Query("put_first") String putFirst,
                                               @Query("page") String page,
                                               @Query("key") String key,
                                               @Query("format") String format,
                                               @Query("locale") String locale,
                                               @Query("location") String point,
                                               @Query("search_type") String geoApiType,
                                               @Query("city") String city,
                                               @Query("street") String street,
                                               @Query("house") String house);

    /**
     * Objects at a point ("lon,lat").
     */
    @GET("3.0/items/geocode")
    Call<JsonObject> reverseGeocodeWithAllaLin(@Query("key") String key,
                                               @Query("point") String point,
                                               @Query("page") String page,
                                               @Query("locale") String locale,
                                               @Query("fields") String fields,
                                               @Query("region_id") String region,
                                               @Query("type") String geoApiType,
                                               @Query("radius") String searchRadius,
                                               @Query("user_id") String userId);
}
