/*
 * Holds one AuthProvider instance and returns that same instance from provide().
 */
package dependencies

import auth.AuthProvider

class AuthProviderProvider(
    private val provider: AuthProvider
) {
    fun provide() = provider
}
