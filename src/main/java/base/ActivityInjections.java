package base;

import okhttp3.OkHttpClient;

/**
 * Writes the injected HTTP client builder straight into the activity's field.
 */
public final class ActivityInjections {

    public static void injectDependency(ActivityBase instance, OkHttpClient.Builder builder) {
        instance.httpClientBuilder = builder;
    }
}
