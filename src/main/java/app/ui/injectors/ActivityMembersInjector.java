/*
 * Injects the object that ActivityDependencyProvider builds from an ActivityComponent into an
 * ActivityBase through ActivityInjections. Call builder(), then setComponent, then build().
 * setComponent rejects null and build() fails if it was never called, so every instance holds a
 * component.
 */
package app.ui.injectors;

import base.ActivityBase;
import base.ActivityInjections;

import dagger.internal.Preconditions;

import dependencies.ActivityComponent;
import dependencies.ActivityDependencyProvider;

public final class ActivityMembersInjector implements ActivityInjector {
    private final ActivityComponent component;

    private ActivityMembersInjector(ActivityComponent activityComponent) {
        this.component = activityComponent;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private ActivityComponent component;

        private Builder() {
        }

        public Builder setComponent(ActivityComponent activityComponent) {
            this.component = Preconditions.checkNotNull(activityComponent);
            return this;
        }

        public ActivityInjector build() {
            Preconditions.checkBuilderRequirement(this.component, ActivityComponent.class);
            return new ActivityMembersInjector(this.component);
        }
    }

    @Override
    public void injectMembers(ActivityBase activityBase) {
        inject(activityBase);
    }

    private ActivityBase inject(ActivityBase activityBase) {
        // provide runs again on each injectMembers call, using the component held since build().
        ActivityInjections.injectDependency(activityBase, ActivityDependencyProvider.provide(this.component));
        return activityBase;
    }
}
