/*
 * Holds one OrderManager and returns that same instance from provide().
 */
package dependencies

import app.order.OrderManager

class OrderManagerProvider(
    private val provider: OrderManager
) {
    fun provide() = provider
}
