package dependencies

import http.HttpClient
import ru.zenrenix.taxophone.api.zenrenix.helpers.ApiHttpClientFactory

class ActivityComponent(private val creator: ApiHttpClientFactory) {

    /**
     * Delegates to the factory on each call; nothing is cached here.
     */
    fun httpClientBuilder(): HttpClient.HttpClientBuilder {
        return creator.createOkHttpClientBuilder()
    }
}
