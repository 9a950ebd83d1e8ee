/*
 * Holds one ClientInfoRepository and returns that same instance from provide().
 */
package dependencies

import app.clientinfo.ClientInfoRepository

class ClientInfoRepositoryProvider(
    private val provider: ClientInfoRepository
) {
    fun provide() = provider
}
