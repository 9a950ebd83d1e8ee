/*
 * Holds one FeedbackSettings and returns that same instance from provide().
 */
package dependencies

import feedback.FeedbackSettings

class FeedbackSettingsProvider(
    private val provider: FeedbackSettings
) {
    fun provide() = provider
}
