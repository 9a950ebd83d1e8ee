/*
 * Holds one LanguageManager and returns that same instance from provide().
 */
package dependencies

import app.language.LanguageManager

class LanguageManagerProvider(
    private val provider: LanguageManager
) {
    fun provide() = provider
}
