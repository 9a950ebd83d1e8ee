package dependencies;

import dagger.internal.Preconditions;

import app.feedbacks.FeedbacksView2;

/**
 * Hands out what FeedbacksModule.view() builds; null is refused, as in Dagger's
 * generated factories.
 */
public final class FeedbacksViewProvider {

    public static FeedbacksView2 provide(FeedbacksModule module) {
        return Preconditions.checkNotNullFromProvides(module.view());
    }
}
