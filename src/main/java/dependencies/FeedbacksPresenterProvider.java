package dependencies;

import dagger.internal.Preconditions;

import app.feedbacks.FeedbacksPresenter;

/**
 * Hands out what FeedbacksModule.presenter() builds; null is refused, as in Dagger's
 * generated factories.
 */
public final class FeedbacksPresenterProvider {

    public static FeedbacksPresenter provide(FeedbacksModule module) {
        return Preconditions.checkNotNullFromProvides(module.presenter());
    }
}
