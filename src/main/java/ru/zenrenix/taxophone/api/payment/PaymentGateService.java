/*
 * Declares the payment gateway's HTTP endpoints for Retrofit, which turns each method into a Call
 * that PaymentApi executes. Relative paths resolve against the base URL set there. Path and query
 * values come from parameters, and headers carry the access token and app type. Gson converts JSON
 * bodies and responses as JsonObject.
 */
package ru.zenrenix.taxophone.api.payment;

import com.google.gson.JsonObject;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.PATCH;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.Url;

/**
 * Package-private, so only code in this package can use it. Parameter order differs between
 * methods, and callers must match it exactly.
 */
interface PaymentGateService {
	//region GET
	@GET
	Call<JsonObject> getCards (@Url String url, @Header ("X-Access-Token") String accessToken, @Query ("taxi_id") String taxiId, @Query ("phone") String phone, @Query ("card_holder") Boolean filter);

	/**
	 * Paths without a leading slash resolve beneath the base URL's /api/V/ segment; a leading
	 * slash would drop that segment.
	 */
	@GET("settings/agreement")
	Call<JsonObject> getAgreement(@Header ("X-Access-Token") String accessToken, @Query("type") String type, @Query("taxi_id") String taxiId);

	/**
	 * Path values are URL-encoded by Retrofit by default and must not be null.
	 */
	@GET ("payments/order/{payment_id}")
	Call<JsonObject> getPayment (@Header ("X-Access-Token") String accessToken, @Header ("X-App-Type") String xAppType, @Path ("payment_id") String paymentId);

	@GET ("payments/order")
	Call<JsonObject> getPaymentByOrder (@Header ("X-Access-Token") String accessToken, @Header ("X-App-Type") String xAppType, @Query ("order_id") String orderId);

	/**
	 * Reads tips by GET at payments/tips/{payment_id}, matching the tips POSTs below.
	 */
	@GET("payments/tips/{payment_id}")
	Call<JsonObject> checkTipsTransaction(@Header("X-Access-Token") String accessToken, @Header("X-App-Type") String xAppType, @Path("payment_id") String paymentId);

	@GET("payments/balance/{payment_id}")
	Call<JsonObject> balanceRefillCheck(@Header("X-Access-Token") String accessToken, @Header("X-App-Type") String xAppType, @Path("payment_id") String paymentId);
	//endregion

	//region POST
	@POST ("cards/{card_id}/payments/order")
	Call<JsonObject> payForOrder (@Path ("card_id") String cardId, @Header ("X-Access-Token") String accessToken, @Header ("X-App-Type") String appType, @Body JsonObject body);

	@POST ("payments/order/{payment_id}/confirm")
	Call<JsonObject> confirmPayment (@Header ("X-Access-Token") String accessToken, @Header ("X-App-Type") String xAppType, @Path ("payment_id") String paymentId, @Body JsonObject body);

	@POST ("cards/{card_id}/payments/order/check")
	Call<JsonObject> orderCreationVerification (@Path ("card_id") String cardId, @Header ("X-Access-Token") String accessToken, @Header ("X-App-Type") String appType, @Body JsonObject body);
	//endregion

	//region POST Tips
	@POST("cards/{card_id}/payments/tips")
	Call<JsonObject> createTipsTransaction (@Header ("X-Access-Token") String accessToken, @Header ("X-App-Type") String xAppType, @Path ("card_id") String cardId, @Body JsonObject body);
	//endregion

	//region POST authorization
	@POST
	Call<JsonObject> startAuthorizeCard (@Url String url, @Body JsonObject body);

	@POST
	Call<JsonObject> finishAuthorizeCard (@Url String url, @Query ("authorization_id") String authorizationId, @Body JsonObject body);
	//endregion

	@DELETE ("cards/{card_id}")
	Call<JsonObject> deleteCard(@Header ("X-Access-Token") String accessToken, @Path ("card_id") String cardId);

	//region POST balance refill
	@POST("cards/{card_id}/payments/balance")
	Call<JsonObject> balanceRefill(@Path ("card_id") String cardId, @Header ("X-Access-Token") String accessToken, @Header ("X-App-Type") String appType, @Body JsonObject body);
	//endregion

	//region GPAY
	@POST("payment_aggregator/payments/balance")
	Call<JsonObject> balanceRefillGpay(@Header ("X-Access-Token") String accessToken, @Header ("X-App-Type") String appType, @Body JsonObject body);

	/**
	 * Unlike the other aggregator calls, deletion targets payments/{payment_id} rather than a
	 * payment_aggregator path.
	 */
	@DELETE ("payments/{payment_id}")
	Call<JsonObject> deleteGpayTransaction(@Header ("X-Access-Token") String accessToken, @Header ("X-App-Type") String appType, @Path ("payment_id") String paymentId);

	/**
	 * Uses PATCH with a JSON body and, like deleteCard, sends no X-App-Type header.
	 */
	@PATCH ("cards/{card_id}")
	Call<JsonObject> updateCardForFamily(@Path ("card_id") String cardId, @Header ("X-Access-Token") String accessToken, @Body JsonObject body);

	/**
	 * Posts to the payment_aggregator root; the update, balance and tips calls use paths beneath
	 * it.
	 */
	@POST ("payment_aggregator")
	Call<JsonObject> createGpayTransaction(@Header ("X-Access-Token") String accessToken, @Header ("X-App-Type") String appType, @Body JsonObject body);

	@PATCH("payment_aggregator/{payment_id}")
	Call<JsonObject> updateGpayTransaction(@Header ("X-Access-Token") String accessToken, @Header ("X-App-Type") String appType, @Path("payment_id") String paymentId, @Body JsonObject body);

	@POST ("payment_aggregator/payments/tips")
	Call<JsonObject> createGpayTipsTransaction(@Header ("X-Access-Token") String accessToken, @Header ("X-App-Type") String xAppType, @Body JsonObject body);
	//endregion
}
