/*
 * Holds one ImageRepository and returns that same instance from provide().
 */
package dependencies

import images.ImageRepository

class ImageRepositoryProvider(
    private val provider: ImageRepository
) {
    fun provide() = provider
}
