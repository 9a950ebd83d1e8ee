/*
 * Holds one NewsManager and returns that same instance from provide().
 */
package dependencies

import news.NewsManager

class NewsManagerProvider(
    private val provider: NewsManager
) {
    fun provide() = provider
}
