/*
 * Holds one Analytics instance and returns that same instance from provide().
 */
package dependencies

import analytics.Analytics

class AnalyticsProvider(
    private val provider: Analytics
) {
    fun provide() = provider
}
