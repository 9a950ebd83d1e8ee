/*
 * Fills a SettingsActivity's presenter and view through SettingsInjections, with objects from
 * SettingsPresenterProvider and SettingsViewProvider over one SettingsModule. setComponent rejects
 * null and build() fails until it has been called, so every injector holds a module.
 */
package app.ui.injectors;

import dagger.internal.Preconditions;

import dependencies.SettingsModule;
import dependencies.SettingsPresenterProvider;
import dependencies.SettingsViewProvider;

import ru.zenrenix.taxophone.ui.settings.SettingsActivity;

import settings.SettingsInjections;

public final class SettingsActivityMembersInjector implements SettingsActivityInjector {
    private final SettingsModule component;

    private SettingsActivityMembersInjector(SettingsModule settingsModule) {
        this.component = settingsModule;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private SettingsModule component;

        private Builder() {
        }

        public Builder setComponent(SettingsModule settingsModule) {
            this.component = Preconditions.checkNotNull(settingsModule);
            return this;
        }

        /**
         * Fails through checkBuilderRequirement when setComponent was never called.
         */
        public SettingsActivityInjector build() {
            Preconditions.checkBuilderRequirement(this.component, SettingsModule.class);
            return new SettingsActivityMembersInjector(this.component);
        }
    }

    @Override
    public void injectMembers(SettingsActivity settingsActivity) {
        inject(settingsActivity);
    }

    private SettingsActivity inject(SettingsActivity settingsActivity) {
        // The presenter is injected before the view, and both providers are asked again for every
        // activity.
        SettingsInjections.injectPresenter(settingsActivity, SettingsPresenterProvider.provide(this.component));
        SettingsInjections.injectView(settingsActivity, SettingsViewProvider.provide(this.component));
        return settingsActivity;
    }
}
