/*
 * Dagger-style component that holds one AboutModule and copies its presenter and view into an
 * AboutActivity. The Builder must receive a module through addModule before build. Each inject
 * call asks the module for the presenter and view again.
 */
package injectors;

import dagger.internal.Preconditions;

import dependencies.AboutModule;

import ru.zenrenix.taxophone.ui.about.AboutActivity;

/**
 * Fills an AboutActivity's presenter and view from one AboutModule fixed at build time.
 */
public final class ActivityInjector {
    private final AboutModule module;

    private ActivityInjector(AboutModule aboutModule) {
        this.module = aboutModule;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private AboutModule module;

        private Builder() {
        }

        public Builder addModule(AboutModule aboutModule) {
            // A null module is rejected here, so build only fails when addModule was skipped.
            this.module = Preconditions.checkNotNull(aboutModule);
            return this;
        }

        public ActivityInjector build() {
            // Throws IllegalStateException if addModule was never called.
            Preconditions.checkBuilderRequirement(this.module, AboutModule.class);
            return new ActivityInjector(this.module);
        }
    }

    public void inject(AboutActivity aboutActivity) {
        // checkNotNullFromProvides throws when the module returns null, so the activity's fields
        // are never set to null.
        aboutActivity.presenter = Preconditions.checkNotNullFromProvides(this.module.presenter());
        aboutActivity.view = Preconditions.checkNotNullFromProvides(this.module.view());
    }
}
