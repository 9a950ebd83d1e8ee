/*
 * Holds one GarlaVexManager and returns that same instance from provide().
 */
package dependencies

import app.garlavex.GarlaVexManager

class GarlaVexManagerProvider(
    private val provider: GarlaVexManager
) {
    fun provide() = provider
}
