/*
 * Holds one TaxophoneApiService and returns that same instance from provide().
 */
package dependencies

import ru.zenrenix.taxophone.api.zenrenix.TaxophoneApiService

class TaxophoneApiServiceProvider(
    private val service: TaxophoneApiService
) {
    fun provide() = service
}
