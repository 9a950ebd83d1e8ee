/*
 * Fills a FundsFillingActivity's presenter and view through FundsFillingBinder, using objects
 * built from one FundsFillingModule. setComponent rejects null and build() fails until it has been
 * called, so every injector holds a module.
 */
package app.ui.injectors;

import dagger.internal.Preconditions;

import dependencies.FundsFillingModule;
import dependencies.FundsFillingScreenProvider;
import dependencies.FundsFillingViewProvider;

import app.funds.FundsFillingBinder;

import ru.zenrenix.taxophone.ui.funds_filling.FundsFillingActivity;

public final class FundsFillingActivityMembersInjector implements FundsFillingActivityInjector {
    private final FundsFillingModule component;

    private FundsFillingActivityMembersInjector(FundsFillingModule fundsFillingModule) {
        this.component = fundsFillingModule;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private FundsFillingModule component;

        private Builder() {
        }

        public Builder setComponent(FundsFillingModule fundsFillingModule) {
            this.component = Preconditions.checkNotNull(fundsFillingModule);
            return this;
        }

        /**
         * Fails through checkBuilderRequirement when setComponent was never called.
         */
        public FundsFillingActivityInjector build() {
            Preconditions.checkBuilderRequirement(this.component, FundsFillingModule.class);
            return new FundsFillingActivityMembersInjector(this.component);
        }
    }

    @Override
    public void injectMembers(FundsFillingActivity fundsFillingActivity) {
        inject(fundsFillingActivity);
    }

    private FundsFillingActivity inject(FundsFillingActivity fundsFillingActivity) {
        // The presenter slot is filled from FundsFillingScreenProvider, before the view, and both
        // providers run again on every injectMembers call.
        FundsFillingBinder.injectPresenter(fundsFillingActivity, FundsFillingScreenProvider.provide(this.component));
        FundsFillingBinder.injectView(fundsFillingActivity, FundsFillingViewProvider.provide(this.component));
        return fundsFillingActivity;
    }
}
