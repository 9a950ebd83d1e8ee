/*
 * Holds one AppState instance and returns that same instance from provide().
 */
package dependencies

import state.AppState

class AppStateProvider(private val provider: AppState) {
    fun provide() = provider
}
