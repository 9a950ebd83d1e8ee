/*
 * Fills a SharingActivity's presenter and view through SharingInjections, with objects from
 * SharingPresenterProvider and SharingViewProvider over one SharingModule. setComponent rejects
 * null and build() fails until it has been called, so every injector holds a module.
 */
package app.ui.injectors;

import dagger.internal.Preconditions;

import dependencies.SharingModule;
import dependencies.SharingPresenterProvider;
import dependencies.SharingViewProvider;

import ru.zenrenix.taxophone.ui.sharing.SharingActivity;

import sharing.SharingInjections;

public final class SharingActivityMembersInjector implements SharingActivityInjector {
    private final SharingModule component;

    private SharingActivityMembersInjector(SharingModule sharingModule) {
        this.component = sharingModule;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private SharingModule component;

        private Builder() {
        }

        public Builder setComponent(SharingModule sharingModule) {
            this.component = Preconditions.checkNotNull(sharingModule);
            return this;
        }

        /**
         * Fails through checkBuilderRequirement when setComponent was never called.
         */
        public SharingActivityInjector build() {
            Preconditions.checkBuilderRequirement(this.component, SharingModule.class);
            return new SharingActivityMembersInjector(this.component);
        }
    }

    @Override
    public void injectMembers(SharingActivity sharingActivity) {
        inject(sharingActivity);
    }

    private SharingActivity inject(SharingActivity sharingActivity) {
        // The presenter is injected before the view, and both providers are asked again for every
        // activity.
        SharingInjections.injectPresenter(sharingActivity, SharingPresenterProvider.provide(this.component));
        SharingInjections.injectView(sharingActivity, SharingViewProvider.provide(this.component));
        return sharingActivity;
    }
}
