package ru.zenrenix.taxophone.api.tmgeoservice;

import com.google.gson.JsonObject;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

/**
 * The geocoding service at tm_geoservice_url. The forward/reverse names are the client's:
 * forwardGeocodeWithTMGeoservice finds the address at a point, reverseGeocodeWithTMGeoservice
 * searches addresses by text.
 */
interface TMGeoserviceApiService {

    /**
     * Answers {"address": {"kind", "city", "street", "house", "point", "lat", "lon"}}.
     */
    @GET("address")
    Call<JsonObject> forwardGeocodeWithTMGeoservice(@Query("lat") double latitude, @Query("lon") double longitude,
                                                    @Query("radius") int radius);

    /**
     * Answers {"timezone": name, "offset": minutes}.
     */
    @GET("timezone")
    Call<JsonObject> getTimezoneByCoords(@Query("lat") double latitude, @Query("lon") double longitude);

    /**
     * Answers {"addresses": [{"kind", "city", "street", "house", "point", "lat", "lon"}]}; kind is
     * street, house or point.
     */
    @GET("search")
    Call<JsonObject> reverseGeocodeWithTMGeoservice(@Query("term") String term,
                                                    @Query("city") String city,
                                                    @Query("street") String street,
                                                    @Query("search_city") boolean searchCity,
                                                    @Query("search_street") boolean searchStreet,
                                                    @Query("search_house") boolean searchHouse,
                                                    @Query("search_point") boolean searchPoint,
                                                    @Query("limit") int limit,
                                                    @Query("lat") double viewLatitude,
                                                    @Query("lon") double viewLongitude,
                                                    @Query("radius") double radius,
                                                    @Query("ignore_radius") boolean ignoreRadius,
                                                    @Query("lang") String language);
}
