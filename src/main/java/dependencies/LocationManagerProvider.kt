/*
 * Holds one LocationManager and returns that same instance from provide().
 */
package dependencies

import location.LocationManager

class LocationManagerProvider(
    private val provider: LocationManager
) {
    fun provide() = provider
}
