/*
 * Hands out OkHttp client builders by delegating each request to the injected
 * ApiHttpClientFactory.
 */
package dependencies

import okhttp3.OkHttpClient
import ru.zenrenix.taxophone.api.zenrenix.helpers.ApiHttpClientFactory

class ActivityComponent(private val creator: ApiHttpClientFactory) {

    fun httpClientBuilder(): OkHttpClient.Builder {
        return creator.createHttpClient()
    }
}
