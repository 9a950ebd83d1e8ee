package api.endpoint

import okhttp3.Response
import okhttp3.HttpUrl
import okhttp3.Interceptor
import logging.ErrorLogger
import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.TaxophoneApplication

/**
Интерсептор подменяет в базовой части url адрес и порт сервера:
в DEMO режиме - на адрес и порт демо-сервера (либо сервиса, если демо-адрес не задан),
иначе - на адрес и порт сервиса клиентов
 */
class EndpointInterceptor : Interceptor {

    /*DEMO режим это переменная, которая определяет выбор адреса, на который идут запросы приложения
    Если переменная равна true - запросы идут по адресу demo_server_address (или service_address, если он пуст)
    Если переменная равна false - запросы идут по адресу client_service_address
    */
    var demoMode = false

    override fun intercept(chain: Interceptor.Chain): Response {
        val original = chain.request()
        val originalTag = original.tag()
        // Если тегом запроса является сам запрос, тег не переносим
        val tag = if (originalTag != null && originalTag == original) null else originalTag

        val url: HttpUrl =
                if (demoMode)
                    // demoMode is read on every request, so switching it takes effect on the next
                    // call.
                    original.url().newBuilder().host(getServerAddress()).port(getServerPort()).build()
                else
                    original.url().newBuilder()
                        .host(getClientServiceAddress())
                        .port(getClientServicePort()).build()

        val request = original
            .newBuilder()
            .tag(tag)
            .url(url)
            .build()

        return chain.proceed(request)
    }

    /**
     * An empty demo address falls back to the service address. The port is chosen separately in
     * getServerPort, so a demo address can be paired with the service port.
     */
    private fun getServerAddress(): String {
        var serverAddress: String = TaxophoneApplication.instance().getString(R.string.demo_server_address)
        if (serverAddress.length <= 0) {
            serverAddress = TaxophoneApplication.instance().getString(R.string.service_address)
        }
        return serverAddress
    }

    private fun getServerPort(): Int {
        try {
            val serverPort = TaxophoneApplication.instance().getString(R.string.demo_server_port)
            // The length check is made before trimming. A demo port of only spaces passes it, then
            // parses as an empty string, is logged and gives 0.
            return if (serverPort.length > 0) {
                Integer.parseInt(serverPort.trim())
            } else {
                Integer.parseInt(
                        TaxophoneApplication.instance()
                                .getString(R.string.service_port)
                                .trim()
                )
            }
        } catch (e: NumberFormatException) {
            ErrorLogger.getInstance().logError(e)
            return 0
        }
    }

    private fun getClientServiceAddress(): String {
        return TaxophoneApplication.instance().getString(R.string.client_service_address)
    }

    private fun getClientServicePort(): Int {
        try {
            val clientServicePort = TaxophoneApplication.instance().getString(R.string.client_service_port)
            // A blank client port gives the default https port without logging anything. Only a
            // non-numeric value is logged.
            return if (clientServicePort.trim().length > 0)
                Integer.parseInt(clientServicePort.trim())
            else
                HttpUrl.defaultPort("https")
        } catch (e: NumberFormatException) {
            ErrorLogger.getInstance().logError(e)
            return 0
        }
    }

    /*
    * Формирование базового URL API по текущим адресу и порту
    * (демо-сервера в DEMO режиме, иначе сервиса клиентов)
    * */
    fun buildBaseUrl(): String {
        val serverApiTag = TaxophoneApplication.instance().getString(R.string.api_version)

        // This reads the same demoMode flag as the request path, so the base URL and the rewritten
        // requests agree.
        val address = if (demoMode) getServerAddress() else getClientServiceAddress()
        val port = if (demoMode) getServerPort() else getClientServicePort()

        // Port 0 from a failed parse is still written into the URL as ":0".
        return String.format("https://%1\$s:%2\$s/taxi_caller_api/%3\$s/", address, port, serverApiTag)
    }
}
