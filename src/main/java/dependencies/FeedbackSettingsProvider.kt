package dependencies

import app.feedbackconfig.FeedbackSettings

/**
 * Returns the same instance passed to the constructor on every call.
 */
class FeedbackSettingsProvider(
    private val provider: FeedbackSettings
) {
    fun provide() = provider
}
