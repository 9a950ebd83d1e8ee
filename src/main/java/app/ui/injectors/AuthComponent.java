package app.ui.injectors;

import dagger.internal.Preconditions;

import dependencies.AuthModule;

import ru.zenrenix.taxophone.ui.auth.AuthActivity;

/**
 * Fills an AuthActivity's presenter and view from one AuthModule fixed at build time.
 */
public final class AuthComponent {
    private final AuthModule component;

    private AuthComponent(AuthModule authModule) {
        this.component = authModule;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private AuthModule component;

        private Builder() {
        }

        public Builder module(AuthModule authModule) {
            // A null module fails here with NullPointerException, not during injection.
            this.component = Preconditions.checkNotNull(authModule);
            return this;
        }

        public AuthComponent build() {
            // Throws IllegalStateException if module was never called.
            Preconditions.checkBuilderRequirement(this.component, AuthModule.class);
            return new AuthComponent(this.component);
        }
    }

    public void inject(AuthActivity authActivity) {
        // The presenter is set before the view, and both come from the same module; null is
        // refused, as in Dagger's generated factories.
        authActivity.presenter = Preconditions.checkNotNullFromProvides(component.presenter());
        authActivity.view = Preconditions.checkNotNullFromProvides(component.view());
    }
}
