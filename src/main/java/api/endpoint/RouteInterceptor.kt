package api.endpoint

import app.router.RouterManager
import okhttp3.Response
import okhttp3.HttpUrl
import okhttp3.Interceptor
import search.AddressService
import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.TaxophoneApplication

/**
Интерсептор подменяет в базовой части url адрес и порт сервера

Если работаем через сервис клиентов, подставляются адреса сервиса клиентов
(при включенном роутере - адреса РП).
Иначе для методов из списка routeAddresses при включенной маршрутизации
подставляется адрес вида host:port, полученный от AddressService
 */
class RouteInterceptor : Interceptor {
    /**
     * Список RAW путей, которые определяют работу через РП
     *
     * Запросы к этим методам при включенной маршрутизации
     * перенаправляются на адрес вида host:port, полученный от AddressService
     */
    private val routeAddresses: List<String> by lazy { AddressListProvider.invoke() }

    /**
     * Флаг, определяющий, работаем ли с сервисом клиентов
     * Если true, то адреса настроек отличаются, либо включен Router
     * Если false, то дальше будет проверка по адресам routeAddresses
     */
    private val useClientService: Boolean by lazy { ClientServiceCheck.invoke() }

    override fun intercept(chain: Interceptor.Chain): Response {
        val original = chain.request()

        val originalTag = original.tag()
        // Если тегом запроса является сам запрос, тег не переносим
        val tag = if (originalTag != null && originalTag == original) null else originalTag

        /* Адрес подменяется, если работаем через сервис клиентов,
        * либо если последняя часть пути запроса относится к адресам РП
        * */

        val newRequest = if (useClientService) {
            val url: HttpUrl = original.url().newBuilder()
                    .host(getHost())
                    .port(getPort()).build()

            val request = original
                .newBuilder()
                .url(url)
                .tag(tag)
                .build()

            request
        } else if (isRouteAddress(lastOrEmpty(original.url().pathSegments()))) {
            val url: HttpUrl = original.url().newBuilder()
                    .host(getHostFromHostPort())
                    .port(getPortFromHostPort()).build()

            val request = original
                .newBuilder()
                .url(url)
                .tag(tag)
                .build()

            request
        } else {
            // Requests that match neither branch are passed on untouched, with their original tag.
            original
        }

        return chain.proceed(newRequest)
    }

    private fun getHost(): String {
        return if (useClientService) {
            // Если используем сервис клиентов, но включен роутер, подменяем адреса сервера на адреса РП
            if (RouterManager.getInstance().isRouterEnabled()) {
                getServerAddress()
            } else {
                TaxophoneApplication.instance().getString(R.string.client_service_address)
            }
        } else {
            TaxophoneApplication.instance().getString(R.string.service_address)
        }
    }

    private fun getPort(): Int {
        val clientServicePort: String = if (useClientService) {
            // Если используем сервис клиентов, но включен роутер, подменяем порт сервиса на порт РП
            if (RouterManager.getInstance().isRouterEnabled())
        {
                val routerPort = TaxophoneApplication.instance()
                    .getString(R.string.demo_server_port)

                // Возвращаем порт по аналогии с ServerAddress, то есть демо-порт или порт сервиса
                if (routerPort.length > 0) {
                    routerPort.trim()
                } else {
                    val servicePort = TaxophoneApplication.instance()
                        .getString(R.string.service_port)

                    servicePort.trim()
                }
            } else {
                TaxophoneApplication.instance().getString(R.string.client_service_port)
            }
        } else {
            TaxophoneApplication.instance().getString(R.string.service_port)
        }

        // This is not caught here. An empty or non-numeric port setting makes parseInt throw
        // NumberFormatException out of the interceptor.
        return Integer.parseInt(clientServicePort.trim())
    }

    private fun getHostFromHostPort(): String {
        // получаем адрес вида host:port
        val hostPort = AddressService.getInstance().hostPort
        // разбиваем на массив, в котором первый - это host, а второй - port
        val hostPortArr = hostPort.split(":")
        // "host:8443" splits into two parts. "host" gives one part and falls back to the settings.
        // "host:" gives an empty port, which becomes 443. Anything after a second colon is
        // ignored.
        return when (hostPortArr.size) {
            // в случае, если получили адрес без порта, возвращаем адрес по настройкам
            1 -> {
                // This branch runs only when useClientService is false, so getHost returns
                // service_address here.
                getHost()
            }
            // иначе возвращаем адрес из ответа, который на нулевой позиции
            else -> hostPortArr[0].trim()
        }
    }

    private fun getPortFromHostPort(): Int {
        // получаем адрес вида host:port
        val hostPort = AddressService.getInstance().hostPort
        // разбиваем на массив, в котором первый - это host, а второй - port
        val hostPortArr = hostPort.split(":")

        return when {
            // в случае, если получили адрес без порта, возвращаем порт по настройкам
            hostPortArr.size == 1 -> {
                getPort()
            }
            // в случае, если получили порт и он не пустой, возвращаем порт из ответа, который на первой позиции
            hostPortArr[1].trim().isNotEmpty() -> hostPortArr[1].trim().toInt()
            // если порт пустой, возвращаем стандартный порт 443 для SSL
            else -> 443
        }
    }

    private fun isRouteAddress(methodPart: String) : Boolean {
        // The routing flag is read on every request. The list of method names is built once, on
        // first use.
        return AddressService.getInstance().isRoutingEnabled && routeAddresses.contains(methodPart)
    }

    private fun lastOrEmpty(list: List<String>?): String =
            if (list == null || list.isEmpty()) "" else list.last()

    private fun getServerAddress(): String {
        var serverAddress: String = TaxophoneApplication.instance()
            .getString(R.string.demo_server_address)

        if (serverAddress.isEmpty()) {
            serverAddress = TaxophoneApplication.instance()
                .getString(R.string.service_address)
        }

        return serverAddress
    }

    /*
    * Формирование базового URL API: при включенном роутере по адресу РП,
    * иначе по адресу сервиса, с портом сервиса
    * */
    fun buildBaseUrl(): String {
        val serverApiTag = TaxophoneApplication.instance().getString(R.string.api_version)
        val host = if (RouterManager.getInstance().isRouterEnabled()) {
            getServerAddress()
        } else {
            TaxophoneApplication.instance().getString(R.string.service_address)
        }
        // The port always comes from service_port, even when the router is enabled. getPort, by
        // contrast, uses the demo port.
        val port = TaxophoneApplication.instance().getString(R.string.service_port)

        return String.format("https://%1\$s:%2\$s/taxi_caller_api/%3\$s/", host, port, serverApiTag)
    }

    companion object
}
