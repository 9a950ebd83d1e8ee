/*
 * Holds one PaymentManager and returns that same instance from provide().
 */
package dependencies

import app.payments.PaymentManager

class PaymentManagerProvider(
    private val provider: PaymentManager
) {
    fun provide() = provider
}
