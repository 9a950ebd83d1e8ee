/*
 * Fills a FeedbacksActivity's presenter and view from one FeedbacksModule, through
 * FeedbacksPresenterProvider and FeedbacksViewProvider. The builder needs a non-null module
 * through setComponent before build(), so each instance always holds one.
 */
package app.ui.injectors;

import dagger.internal.Preconditions;

import dependencies.FeedbacksModule;
import dependencies.FeedbacksPresenterProvider;
import dependencies.FeedbacksViewProvider;

import feedbacks.FeedbacksInjections;

import ru.zenrenix.taxophone.ui.feedbacks.FeedbacksActivity;

public final class FeedbacksActivityMembersInjector implements FeedbacksActivityInjector {
    private final FeedbacksModule component;

    private FeedbacksActivityMembersInjector(FeedbacksModule feedbacksModule) {
        this.component = feedbacksModule;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private FeedbacksModule component;

        private Builder() {
        }

        public Builder setComponent(FeedbacksModule feedbacksModule) {
            this.component = Preconditions.checkNotNull(feedbacksModule);
            return this;
        }

        /**
         * Fails through checkBuilderRequirement when setComponent was never called.
         */
        public FeedbacksActivityInjector build() {
            Preconditions.checkBuilderRequirement(this.component, FeedbacksModule.class);
            return new FeedbacksActivityMembersInjector(this.component);
        }
    }

    @Override
    public void injectMembers(FeedbacksActivity feedbacksActivity) {
        inject(feedbacksActivity);
    }

    private FeedbacksActivity inject(FeedbacksActivity feedbacksActivity) {
        // The presenter is injected before the view, and both providers are asked again on every
        // injectMembers call.
        FeedbacksInjections.injectPresenter(feedbacksActivity, FeedbacksPresenterProvider.provide(this.component));
        FeedbacksInjections.injectView(feedbacksActivity, FeedbacksViewProvider.provide(this.component));
        return feedbacksActivity;
    }
}
