package app.ui.injectors;

import dagger.internal.Preconditions;

import dependencies.BalanceDetailModule;

import ru.zenrenix.taxophone.ui.balance_detail.BalanceDetailActivity;

/**
 * Fills a BalanceDetailActivity's presenter and view from one BalanceDetailModule fixed at build time.
 */
public final class BalanceDetailComponent {
    private final BalanceDetailModule component;

    private BalanceDetailComponent(BalanceDetailModule balanceDetailModule) {
        this.component = balanceDetailModule;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private BalanceDetailModule component;

        private Builder() {
        }

        public Builder module(BalanceDetailModule balanceDetailModule) {
            // A null module fails here with NullPointerException, not during injection.
            this.component = Preconditions.checkNotNull(balanceDetailModule);
            return this;
        }

        public BalanceDetailComponent build() {
            // Throws IllegalStateException if module was never called.
            Preconditions.checkBuilderRequirement(this.component, BalanceDetailModule.class);
            return new BalanceDetailComponent(this.component);
        }
    }

    public void inject(BalanceDetailActivity balanceDetailActivity) {
        // The presenter is set before the view, and both come from the same module; null is
        // refused, as in Dagger's generated factories.
        balanceDetailActivity.presenter = Preconditions.checkNotNullFromProvides(component.presenter());
        balanceDetailActivity.view = Preconditions.checkNotNullFromProvides(component.view());
    }
}
