/*
 * Holds one AppPreferences instance and returns that same instance from provide().
 */
package dependencies

import preferences.AppPreferences

class AppPreferencesProvider(
    private val provider: AppPreferences
) {
    fun provide() = provider
}
