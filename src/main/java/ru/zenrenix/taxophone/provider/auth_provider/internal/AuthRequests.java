/*
 * Wraps the synchronous OrderApi auth calls (requesting and resending a code, checking
 * authorization, authorizing and signing in) and reduces each reply to the integer "code" field of
 * its JSON body. Known error codes are turned into AuthCodeTimer exceptions by checkErrorCode.
 * Those exceptions are not caught here, so they reach the caller. A successful authorize or
 * sign-in stores the returned token, phone and code in AuthStorage and notifies AuthProvider.
 */
package ru.zenrenix.taxophone.provider.auth_provider.internal;

import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import retrofit2.Response;

import ru.zenrenix.taxophone.provider.auth_provider.internal.data_provider.AuthHelper;

import auth.AuthProvider;
import api.OrderApi;
import logging.ErrorLogger;
import storage.AuthStorage;
import storage.SessionFlags;
import app.sync.DataSyncManager;

public class AuthRequests {

    public Integer requestCode(String mobilePhone) {
        // The phone sent is the one held by AuthProvider; the mobilePhone argument travels as a
        // separate parameter.
        String phone = AuthProvider.getInstance().getPhone();
        String uid = DataSyncManager.getInstance().getDeviceId();
        Response<JsonObject> response = OrderApi.getInstance().requestCode(phone, uid, mobilePhone);
        return parseResponseCode(response);
    }

    public boolean checkAuthorization() throws Exception {
        String employeePhone = AuthProvider.getInstance().getPhone();
        Response<JsonObject> response = OrderApi.getInstance().checkAuthorization(employeePhone);
        // -1 from a missing or failed reply becomes false; an error code that maps to an exception
        // throws instead of returning.
        int errorCode = parseResponseCode(response);
        return errorCode == 0;
    }

    public Integer authorize(String employeePhone, String authCode, String driverId,
                             String driverPassword, boolean testUser) {
        String uid = DataSyncManager.getInstance().getDeviceId();
        // Sent as the string "true" or "false".
        String isProductionVtmFrontend = String.valueOf(SessionFlags.isActive() || AuthHelper.isWorkDone(authCode));
        Response<JsonObject> response = OrderApi.getInstance().authorize(
                uid,
                employeePhone,
                authCode,
                isProductionVtmFrontend,
                driverId,
                driverPassword,
                testUser);
        return handleAuthResponse(response, employeePhone, authCode, true);
    }

    public Integer signIn(String employeePhone, String authCode, String clientName,
                          String clientFamily, boolean testUser) {
        String uid = DataSyncManager.getInstance().getDeviceId();
        // authCode is not sent here; it is only stored if the reply carries a token.
        Response<JsonObject> response = OrderApi.getInstance().signIn(
                uid,
                employeePhone,
                clientName,
                clientFamily,
                testUser);
        // Passing false keeps the stored token when sign-in answers 100, unlike authorize.
        return handleAuthResponse(response, employeePhone, authCode, false);
    }

    public Integer resendCode(String phone, String uid) {
        // OrderApi takes the device id first and the phone second, the reverse of this method's
        // parameters.
        Response<JsonObject> response = OrderApi.getInstance().resendCode(uid, phone);
        return parseResponseCode(response);
    }

    /**
     * Returns -1 for a null or non-2xx reply or a null body; otherwise it returns the server code,
     * even when parsing failed after the code was read. Only Gson parse and state errors are
     * logged here; exceptions from checkErrorCode propagate.
     */
    private Integer parseResponseCode(Response<JsonObject> response) {
        int code = -1;
        if (response != null && response.isSuccessful()) {
            JsonObject jsonObject = response.body();
            if (jsonObject == null) {
                return code;
            }
            try {
                code = jsonObject.get("code").getAsInt();
                checkErrorCode(code);
            } catch (JsonParseException | IllegalStateException exception) {
                ErrorLogger.getInstance().logError(exception);
            }
        }
        return code;
    }

    private Integer handleAuthResponse(Response<JsonObject> response, String phone, String pinCode,
                                       boolean shouldClearToken) {
        // 100 is the fallback for every unusable reply: null, non-2xx, empty body, missing data or
        // token, or a parse error.
        int code = 100;
        if (response != null && response.isSuccessful()) {
            JsonObject jsonObject = response.body();
            if (jsonObject == null) {
                return code;
            }
            try {
                code = jsonObject.get("code").getAsInt();
                checkErrorCode(code);

                if (code == 0) {
                    if (!jsonObject.has("data")) {
                        return 100;
                    }
                    JsonObject dataObject = jsonObject.get("data").getAsJsonObject();
                    if (!dataObject.has("auth_token")) {
                        return 100;
                    }
                    String loadedToken = dataObject.get("auth_token").getAsString();

                    // Token, phone and code are stored before onAuthorized, so anything it
                    // triggers can already read them.
                    AuthStorage.setAuthToken(loadedToken);
                    AuthStorage.setPhone(phone);
                    AuthStorage.setAuthCode(pinCode);

                    AuthProvider.getInstance().onAuthorized();
                } else if (code == 100 && shouldClearToken) {
                    AuthStorage.setAuthToken("");
                }
            } catch (JsonParseException | IllegalStateException exception) {
                ErrorLogger.getInstance().logError(exception);
                code = 100;
            }
        }
        return code;
    }

    public void checkErrorCode(int errorCode) {
        if (errorCode == 117) {
            throw new AuthCodeTimer.AuthCodeWrongException();
        } else if (errorCode == 121) {
            throw new AuthCodeTimer.AuthLimitExceededException();
        } else if (errorCode == 109) {
            throw new AuthCodeTimer.AuthTokenInvalidException();
        } else if (errorCode == 159) {
            throw new AuthCodeTimer.AuthBlockedException();
        } else if (errorCode == 160) {
            throw new AuthCodeTimer.AuthRejectedException();
        }
    }
}
