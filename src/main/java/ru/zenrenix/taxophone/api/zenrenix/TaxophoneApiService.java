package ru.zenrenix.taxophone.api.zenrenix;

import com.google.gson.JsonObject;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.QueryMap;
import retrofit2.http.Url;

/**
 * The taxi server API (taxi_caller_api). Every method name of the server comes from
 * TaxophoneApiParamsKeeper at run time, so it is passed as the relative url. A null token sends no
 * token header. The server answers {"code": int, "data": ...}; code 0 is success.
 */
public interface TaxophoneApiService {

    @GET
    Call<JsonObject> get(@Url String method, @Header("X-Auth-Token") String token, @QueryMap Map<String, String> params);

    @POST
    Call<JsonObject> post(@Url String method, @Header("X-Auth-Token") String token, @Body JsonObject body);
}
