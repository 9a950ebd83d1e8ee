package dependencies;

import dagger.internal.Preconditions;

import okhttp3.OkHttpClient;

/**
 * Hands out what ActivityComponent.httpClientBuilder() builds; null is refused, as in Dagger's
 * generated factories.
 */
public final class ActivityDependencyProvider {

    public static OkHttpClient.Builder provide(ActivityComponent component) {
        return Preconditions.checkNotNullFromProvides(component.httpClientBuilder());
    }
}
