package api.endpoint

import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.TaxophoneApplication
import app.router.RouterManager

object ClientServiceCheck : () -> Boolean {
    /* function для проверки, используется ли работа через сервис клиентов
     Если включен роутер, либо адреса сервера и клиентского сервиса отличаются
     и адрес клиентского сервиса не пуст - будем считать, что работаем через сервис клиента
     */
    private fun isClientServiceAddressDifferent(): Boolean {
        val clientServiceAddress = TaxophoneApplication.instance().getString(R.string.client_service_address)
        val serviceAddress = TaxophoneApplication.instance().getString(R.string.service_address)

        // && binds tighter than ||. An enabled router alone is enough; otherwise the client
        // address must be non-empty and differ from the service address.
        return RouterManager.getInstance().isRouterEnabled() || clientServiceAddress != serviceAddress && clientServiceAddress.isNotEmpty()
    }

    /**
     * This is evaluated each time it is called. RouteInterceptor caches the result lazily, once
     * per instance.
     */
    override fun invoke(): Boolean =
            isClientServiceAddressDifferent()
}
