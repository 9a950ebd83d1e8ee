/*
 * Holds one CompanyFormatter and returns that same instance from provide().
 */
package dependencies

import app.formatting.CompanyFormatter

class CompanyFormatterProvider(
    private val provider: CompanyFormatter
) {
    fun provide() = provider
}
