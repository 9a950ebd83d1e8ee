/*
 * Supplies, as a no-argument function object, the two request paths from TaxophoneApiParamsKeeper;
 * RouteInterceptor checks request path endings against this list.
 */
package api.endpoint

import ru.zenrenix.taxophone.api.zenrenix.helpers.TaxophoneApiParamsKeeper

object AddressListProvider : () -> List<String> {
    override fun invoke(): List<String> {
        return listOf<String>(
                TaxophoneApiParamsKeeper.getAddressesInRadiusRequest(),
                TaxophoneApiParamsKeeper.getAddressesLikeRequest()
        )
    }
}
