/*
 * Reports a chosen language to the server as {"options": {"language": code}} for the stored device
 * id.
 */
package locale;

import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import api.OrderApi;

import io.reactivex.Completable;

import app.locale.LanguageOption;

import app.sync.DataSyncManager;

import logging.ErrorLogger;

public class LanguageSender
{
    private static JsonObject buildPayload(LanguageOption option) {
        JsonPrimitive languageCode = new JsonPrimitive(option.getCode());

        JsonObject options = new JsonObject();
        options.add("language", languageCode);

        JsonObject payload = new JsonObject();
        payload.add("options", options);

        return payload;
    }

    private static void sendPayload(String deviceId, JsonObject payload) throws Exception {
        postLanguage(deviceId, payload);
    }

    public static Completable sendLanguage(LanguageOption languageOption)
    {
		// The device id and payload are captured at call time, not when the returned Completable runs.
		final String deviceId = DataSyncManager.getInstance().getStoredDeviceId();
		final JsonObject payload = buildPayload(languageOption);
        
        // fromAction runs the post only on subscription, once per subscription.
        return Completable.fromAction(() -> sendPayload(deviceId, payload));
    }
    
	private static void postLanguage(String deviceId, JsonObject payload) {
		// Any Throwable from postOptions is logged and swallowed, so the returned Completable
		// completes normally even when the post fails.
		try {
			OrderApi.getInstance().postOptions(deviceId, payload);
		} catch(Throwable throwable) {
			ErrorLogger.getInstance().logError(throwable);
		}
	}
}
