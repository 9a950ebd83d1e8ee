package app.ui.injectors;

import dagger.internal.Preconditions;

import dependencies.AccountDeleteModule;

import ru.zenrenix.taxophone.ui.account_delete.AccountDeleteActivity;

/**
 * Fills an AccountDeleteActivity's presenter and view from one AccountDeleteModule fixed at build time.
 */
public final class AppComponent {
    private final AccountDeleteModule component;

    private AppComponent(AccountDeleteModule accountDeleteModule) {
        this.component = accountDeleteModule;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private AccountDeleteModule component;

        private Builder() {
        }

        public Builder module(AccountDeleteModule accountDeleteModule) {
            // A null module fails here with NullPointerException, not during injection.
            this.component = Preconditions.checkNotNull(accountDeleteModule);
            return this;
        }

        public AppComponent build() {
            // Throws IllegalStateException if module was never called.
            Preconditions.checkBuilderRequirement(this.component, AccountDeleteModule.class);
            return new AppComponent(this.component);
        }
    }

    public void inject(AccountDeleteActivity accountDeleteActivity) {
        // The presenter is set before the view, and both come from the same module; null is
        // refused, as in Dagger's generated factories.
        accountDeleteActivity.presenter = Preconditions.checkNotNullFromProvides(component.presenter());
        accountDeleteActivity.view = Preconditions.checkNotNullFromProvides(component.view());
    }
}
