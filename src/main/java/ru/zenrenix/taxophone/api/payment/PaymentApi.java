/*
 * Sends payment-gateway requests through one lazily created instance that owns a Retrofit service
 * and its OkHttp client. The constructor builds the client first, then the service against a base
 * URL read from string resources. Each public method builds a call, logs the request, runs it
 * synchronously on the calling thread, logs the response and returns it. HTTP error statuses come
 * back as a Response. An IOException or RuntimeException during execution is logged and turned
 * into null, so callers must check both for null and for isSuccessful().
 */
package ru.zenrenix.taxophone.api.payment;

import com.google.gson.JsonObject;

import okhttp3.OkHttpClient;

import api.endpoint.RequestInterceptor;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import logging.ErrorLogger;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.api.zenrenix.helpers.TaxophoneApiParamsKeeper;

import tagging.TagInterceptor;

import app.payment.PaymentGateInterceptor;

public class PaymentApi {
	private static PaymentApi instance;

	/**
	 * Checks once without the lock for the common case, then again inside it, so a thread that
	 * waited on the lock does not build a second client and service.
	 */
	public static PaymentApi getInstance () {
		if (instance == null)
			synchronized (PaymentApi.class) {
				if (instance == null)
					instance = new PaymentApi ();
			}
		return instance;
	}

	/**
	 * Created once in the constructor and shared by every request method; Retrofit generates its
	 * implementation from the PaymentGateService annotations.
	 */
	private final PaymentGateService service;

	private PaymentApi () {
		// The client has to exist before the Retrofit builder takes it, so that every call shares
		// the same timeouts and interceptors.
		final var httpClient = createHttpClient();

		service = new Retrofit.Builder ()
				.client(httpClient)
				.addConverterFactory(GsonConverterFactory.create())
				.baseUrl(getBaseUrl())
				.build()
				.create(PaymentGateService.class);
	}

	//region Utility methods
	private OkHttpClient createHttpClient() {
		// One resource value, read as milliseconds, serves alike as the connect, write and read
		// timeout.
		var timeout = getConnectionTimeout();
		var tagInterceptor = new TagInterceptor("PAYMENT_API");
		var paymentGateInterceptor = new PaymentGateInterceptor();
		var requestInterceptor = new RequestInterceptor();

		// Interceptors run in the order added on the way out, payment-gate first and tag last, and
		// in reverse on the response; retryOnConnectionFailure lets OkHttp retry some failed
		// connections by itself.
		return new OkHttpClient.Builder()
				.connectTimeout(timeout, TimeUnit.MILLISECONDS)
				.writeTimeout(timeout, TimeUnit.MILLISECONDS)
				.readTimeout(timeout, TimeUnit.MILLISECONDS)
				.retryOnConnectionFailure(true)
				.addInterceptor(paymentGateInterceptor)
				.addInterceptor(requestInterceptor)
				.addInterceptor(tagInterceptor)
				.build();
	}

	private String getBaseUrl () {
		// Builds S/api/V/ from server string S and version string V. The trailing slash is
		// required: Retrofit rejects a base URL without it, and relative paths such as
		// cards/{card_id} resolve beneath it.
		return String.format("%1$s/api/%2$s/",
				TaxophoneApplication.instance().getString(R.string.payment_server),
				TaxophoneApplication.instance().getString(R.string.payment_server_api_version));
	}

	private int getConnectionTimeout() {
		return TaxophoneApplication.instance().getResources().getInteger(R.integer.check_connection_timeout);
	}

	//endregion

	//region GET
	public Response<JsonObject> getCards (String accessToken, String taxiId, String phone, Boolean filter) {
		// The URL comes from the params keeper, not the base URL. A null filter leaves the
		// card_holder query out, since Retrofit skips null query values.
		Call<JsonObject> call = service.getCards (TaxophoneApiParamsKeeper.getCardsRequest(), accessToken, taxiId, phone, filter);
		// call.request() is built before the try, so a failure while building it, such as a null
		// path value, reaches the caller instead of becoming null.
		ErrorLogger.getInstance().logRequest(call.request(), "PAYMENT_API");

		try {
			// Blocks the calling thread until a response arrives or a timeout fires.
			var r = call.execute ();
			ErrorLogger.getInstance().logResponse(r, "PAYMENT_API");
			return r;
		}
		catch (IOException | RuntimeException e) {
			// Network failures and runtime errors from execution both end here, so null means no
			// response was obtained at all, not that the server returned an error.
			ErrorLogger.getInstance().logError(e);
			return null;
		}
	}

	public Response<JsonObject> getAgreement(String accessToken, String taxiId) {
		// The agreement type is always sent as "client", and this call carries no X-App-Type
		// header.
		var call = service.getAgreement(accessToken, "client", taxiId);
		ErrorLogger.getInstance().logRequest(call.request(), "PAYMENT_API");
		try {
			var r = call.execute();
			ErrorLogger.getInstance().logResponse(r, "PAYMENT_API");
			return r;
		} catch (IOException | RuntimeException e) {
			ErrorLogger.getInstance().logError(e);
			return null;
		}
	}

	public Response<JsonObject> getPayment (String accessToken, String paymentId) {
		// Sends the payment id as a path segment, payments/order/{payment_id}, with X-App-Type
		// "TaxoPhone" as in most calls here.
		Call<JsonObject> call = service.getPayment (accessToken, "TaxoPhone", paymentId);
		ErrorLogger.getInstance().logRequest(call.request(), "PAYMENT_API");

		try {
			var r = call.execute ();
			ErrorLogger.getInstance().logResponse(r, "PAYMENT_API");
			return r;
		}
		catch (IOException | RuntimeException e) {
			ErrorLogger.getInstance().logError(e);
			return null;
		}
	}

	public Response<JsonObject> getPaymentByOrder (String accessToken, String orderId) {
		// Same resource path as getPayment, but the payment is looked up by the order_id query
		// instead of an id in the path.
		Call<JsonObject> call = service.getPaymentByOrder (accessToken, "TaxoPhone", orderId);
		ErrorLogger.getInstance().logRequest(call.request(), "PAYMENT_API");

		try {
			var r = call.execute ();
			ErrorLogger.getInstance().logResponse(r, "PAYMENT_API");
			return r;
		}
		catch (IOException | RuntimeException e) {
			ErrorLogger.getInstance().logError(e);
			return null;
		}
	}
	//endregion

	//region POST
	public Response<JsonObject> payForOrder(String cardId, String accessToken, JsonObject body) {
		// POSTs the body to cards/{card_id}/payments/order.
		Call<JsonObject> call = service.payForOrder(cardId, accessToken, "TaxoPhone", body);
		ErrorLogger.getInstance().logRequest(call.request(), "PAYMENT_API");

		try {
			var r = call.execute();
			ErrorLogger.getInstance().logResponse(r, "PAYMENT_API");
			return r;
		} catch (IOException | RuntimeException e) {
			ErrorLogger.getInstance().logError(e);
			return null;
		}
	}

	public Response<JsonObject> confirmPayment (String accessToken, String paymentId, JsonObject body) {
		// POSTs the body to payments/order/{payment_id}/confirm.
		Call<JsonObject> call = service.confirmPayment (accessToken, "TaxoPhone", paymentId, body);
		ErrorLogger.getInstance().logRequest(call.request(), "PAYMENT_API");

		try {
			var r = call.execute ();
			ErrorLogger.getInstance().logResponse(r, "PAYMENT_API");
			return r;
		}
		catch (IOException | RuntimeException e) {
			ErrorLogger.getInstance().logError(e);
			return null;
		}
	}

	public Response<JsonObject> orderCreationVerification (String cardId, String accessToken, JsonObject body) {
		// POSTs to cards/{card_id}/payments/order/check, the payForOrder path plus /check.
		Call<JsonObject> call = service.orderCreationVerification (cardId, accessToken, "TaxoPhone", body);
		ErrorLogger.getInstance().logRequest(call.request(), "PAYMENT_API");

		try {
			var r = call.execute ();
			ErrorLogger.getInstance().logResponse(r, "PAYMENT_API");
			return r;
		}
		catch (IOException | RuntimeException e) {
			ErrorLogger.getInstance().logError(e);
			return null;
		}
	}
	//endregion

	//region POST Tips
	public Response<JsonObject> createTipsTransaction(String cardId, String accessToken, JsonObject body) {
		// Reorders the arguments: this method takes cardId first, while the service expects the
		// token, the app type and then cardId.
		Call<JsonObject> call = service.createTipsTransaction(accessToken, "TaxoPhone", cardId, body);
		ErrorLogger.getInstance().logRequest(call.request(), "PAYMENT_API");
		try {
			var r = call.execute();
			ErrorLogger.getInstance().logResponse(r, "PAYMENT_API");
			return r;
		} catch (IOException | RuntimeException e) {
			ErrorLogger.getInstance().logError(e);
			return null;
		}
	}
	//endregion

	//region POST authorization
	public Response<JsonObject> startAuthorizeCard (JsonObject body) {
		// Sends only the keeper's URL and the body, with no access token or X-App-Type header.
		Call<JsonObject> call = service.startAuthorizeCard (TaxophoneApiParamsKeeper.getAuthorizationRequest(), body);
		ErrorLogger.getInstance().logRequest(call.request(), "PAYMENT_API");

		try {
			var r = call.execute ();
			ErrorLogger.getInstance().logResponse(r, "PAYMENT_API");
			return r;
		}
		catch (IOException | RuntimeException e) {
			ErrorLogger.getInstance().logError(e);
			return null;
		}
	}

	public Response<JsonObject> finishAuthorizeCard (String authorizationId, JsonObject body) {
		// The authorization id travels as the authorization_id query parameter on the keeper's
		// URL.
		Call<JsonObject> call = service.finishAuthorizeCard (TaxophoneApiParamsKeeper.getFinishAuthorizeCardRequest (), authorizationId, body);
		ErrorLogger.getInstance().logRequest(call.request(), "PAYMENT_API");

		try {
			var r = call.execute ();
			ErrorLogger.getInstance().logResponse(r, "PAYMENT_API");
			return r;
		}
		catch (IOException | RuntimeException e) {
			ErrorLogger.getInstance().logError(e);
			return null;
		}
	}
	//endregion

	public Response<JsonObject> deleteCard(String accessToken, String cardId) {
		// Issues DELETE cards/{card_id} with only the token header.
		Call<JsonObject> call = service.deleteCard(accessToken, cardId);
		ErrorLogger.getInstance().logRequest(call.request(), "PAYMENT_API");

		try {
			var r = call.execute();
			ErrorLogger.getInstance().logResponse(r, "PAYMENT_API");
			return r;
		} catch (IOException | RuntimeException e) {
			ErrorLogger.getInstance().logError(e);
			return null;
		}
	}

	//region POST balance refill
	public Response<JsonObject> refillBalance(String cardId, String accessToken, JsonObject body) {
		// Same card-path shape as payForOrder, but targets cards/{card_id}/payments/balance.
		Call<JsonObject> call = service.balanceRefill(cardId, accessToken, "TaxoPhone", body);
		ErrorLogger.getInstance().logRequest(call.request(), "PAYMENT_API");

		try {
			var r = call.execute();
			ErrorLogger.getInstance().logResponse(r, "PAYMENT_API");
			return r;
		} catch (IOException | RuntimeException e) {
			ErrorLogger.getInstance().logError(e);
			return null;
		}
	}

	public Response<JsonObject> checkBalanceRefill(String accessToken, String paymentId) {
		// Reads payments/balance/{payment_id} by GET.
		Call<JsonObject> call = service.balanceRefillCheck(accessToken, "TaxoPhone", paymentId);
		ErrorLogger.getInstance().logRequest(call.request(), "PAYMENT_API");

		try {
			var r = call.execute();
			ErrorLogger.getInstance().logResponse(r, "PAYMENT_API");
			return r;
		} catch (IOException | RuntimeException e) {
			ErrorLogger.getInstance().logError(e);
			return null;
		}
	}
	//endregion

	//region GPAY

	public Response<JsonObject> refillBalanceGpay(String accessToken, JsonObject body) {
		// Unlike refillBalance, takes no card id and posts to payment_aggregator/payments/balance.
		Call<JsonObject> call = service.balanceRefillGpay(accessToken, "TaxoPhone", body);
		ErrorLogger.getInstance().logRequest(call.request(), "PAYMENT_API");

		try {
			var r = call.execute();
			ErrorLogger.getInstance().logResponse(r, "PAYMENT_API");
			return r;
		} catch (IOException | RuntimeException e) {
			ErrorLogger.getInstance().logError(e);
			return null;
		}
	}

	public Response<JsonObject> checkTipsTransaction(String paymentId, String accessToken) {
		// paymentId comes before accessToken in this method's parameters, unlike the other
		// lookups.
		Call<JsonObject> call = service.checkTipsTransaction(accessToken, "TaxoPhone", paymentId);
		ErrorLogger.getInstance().logRequest(call.request(), "PAYMENT_API");
		try {
			var r = call.execute();
			ErrorLogger.getInstance().logResponse(r, "PAYMENT_API");
			return r;
		} catch (IOException | RuntimeException e) {
			ErrorLogger.getInstance().logError(e);
			return null;
		}
	}

	public Response<JsonObject> deleteGpayTransaction(String accessToken, String paymentId) {
		// Issues DELETE payments/{payment_id}, a path outside payment_aggregator.
		Call<JsonObject> call = service.deleteGpayTransaction(accessToken, "TaxoPhone", paymentId);
		ErrorLogger.getInstance().logRequest(call.request(), "PAYMENT_API");

		try {
			var r = call.execute();
			ErrorLogger.getInstance().logResponse(r, "PAYMENT_API");
			return r;
		} catch (IOException | RuntimeException e) {
			ErrorLogger.getInstance().logError(e);
			return null;
		}
	}

	public Response<JsonObject> updateCardForFamily(String cardId, String accessToken, JsonObject body) {
		// PATCHes cards/{card_id} with the body and sends no X-App-Type header.
		Call<JsonObject> call = service.updateCardForFamily(cardId, accessToken, body);
		ErrorLogger.getInstance().logRequest(call.request(), "PAYMENT_API");

		try {
			var r = call.execute();
			ErrorLogger.getInstance().logResponse(r, "PAYMENT_API");
			return r;
		} catch (IOException | RuntimeException e) {
			ErrorLogger.getInstance().logError(e);
			return null;
		}
	}

	public Response<JsonObject> createGpayTransaction(String accessToken, JsonObject body) {
		// POSTs to the payment_aggregator path itself; the response body is returned as a raw
		// JsonObject.
		Call<JsonObject> call = service.createGpayTransaction(accessToken, "TaxoPhone", body);
		ErrorLogger.getInstance().logRequest(call.request(), "PAYMENT_API");

		try {
			var r = call.execute();
			ErrorLogger.getInstance().logResponse(r, "PAYMENT_API");
			return r;
		} catch (IOException | RuntimeException e) {
			ErrorLogger.getInstance().logError(e);
			return null;
		}
	}

	public Response<JsonObject> updateGpayTransaction(String accessToken, String paymentId, JsonObject body) {
		// PATCHes payment_aggregator/{payment_id} with the body.
		Call<JsonObject> call = service.updateGpayTransaction(accessToken,  "TaxoPhone", paymentId, body);
		ErrorLogger.getInstance().logRequest(call.request(), "PAYMENT_API");
		try {
			var r = call.execute();
			ErrorLogger.getInstance().logResponse(r, "PAYMENT_API");
			return r;
		} catch (IOException | RuntimeException e) {
			ErrorLogger.getInstance().logError(e);
			return null;
		}
	}

	public Response<JsonObject> createGpayTipsTransaction(String accessToken, JsonObject body) {
		// POSTs to payment_aggregator/payments/tips with no card id, unlike createTipsTransaction.
		Call<JsonObject> call = service.createGpayTipsTransaction(accessToken, "TaxoPhone", body);
		ErrorLogger.getInstance().logRequest(call.request(), "PAYMENT_API");
		try {
			var r = call.execute();
			ErrorLogger.getInstance().logResponse(r, "PAYMENT_API");
			return r;
		} catch (IOException | RuntimeException e) {
			ErrorLogger.getInstance().logError(e);
			return null;
		}
	}
	//endregion
}
