/*
 * Holds one DataSyncManager and returns that same instance from provide().
 */
package dependencies

import app.sync.DataSyncManager

class DataSyncManagerProvider(
    private val provider: DataSyncManager
) {
    fun provide() = provider
}
