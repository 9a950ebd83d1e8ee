/*
 * Fills a TariffsActivity's presenter and view through TariffsInjections, with objects from
 * TariffsPresenterProvider and TariffsViewProvider over one TariffsModule. setComponent rejects
 * null and build() fails until it has been called, so every injector holds a module.
 */
package app.ui.injectors;

import dagger.internal.Preconditions;

import dependencies.TariffsModule;
import dependencies.TariffsPresenterProvider;
import dependencies.TariffsViewProvider;

import ru.zenrenix.taxophone.ui.tariffs.TariffsActivity;

import tariffs.TariffsInjections;

public final class TariffsActivityMembersInjector implements TariffsActivityInjector {
    private final TariffsModule component;

    private TariffsActivityMembersInjector(TariffsModule tariffsModule) {
        this.component = tariffsModule;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private TariffsModule component;

        private Builder() {
        }

        public Builder setComponent(TariffsModule tariffsModule) {
            this.component = Preconditions.checkNotNull(tariffsModule);
            return this;
        }

        /**
         * Fails through checkBuilderRequirement when setComponent was never called.
         */
        public TariffsActivityInjector build() {
            Preconditions.checkBuilderRequirement(this.component, TariffsModule.class);
            return new TariffsActivityMembersInjector(this.component);
        }
    }

    @Override
    public void injectMembers(TariffsActivity tariffsActivity) {
        inject(tariffsActivity);
    }

    private TariffsActivity inject(TariffsActivity tariffsActivity) {
        // The presenter is injected before the view, and both providers are asked again for every
        // activity.
        TariffsInjections.injectPresenter(tariffsActivity, TariffsPresenterProvider.provide(this.component));
        TariffsInjections.injectView(tariffsActivity, TariffsViewProvider.provide(this.component));
        return tariffsActivity;
    }
}
