package app.ui.injectors;

import dagger.internal.Preconditions;

import dependencies.FamilyModule;

import ru.zenrenix.taxophone.ui.family.FamilyActivity;

/**
 * Fills a FamilyActivity's presenter and view from one FamilyModule fixed at build time.
 */
public final class ComponentProvider {
    private final FamilyModule component;

    private ComponentProvider(FamilyModule familyModule) {
        this.component = familyModule;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private FamilyModule component;

        private Builder() {
        }

        public Builder familyModule(FamilyModule familyModule) {
            // A null module fails here with NullPointerException, not during injection.
            this.component = Preconditions.checkNotNull(familyModule);
            return this;
        }

        public ComponentProvider build() {
            // Throws IllegalStateException if familyModule was never called.
            Preconditions.checkBuilderRequirement(this.component, FamilyModule.class);
            return new ComponentProvider(this.component);
        }
    }

    public void inject(FamilyActivity familyActivity) {
        // The presenter is set before the view, and both come from the same module; null is
        // refused, as in Dagger's generated factories.
        familyActivity.presenter = Preconditions.checkNotNullFromProvides(component.presenter());
        familyActivity.view = Preconditions.checkNotNullFromProvides(component.view());
    }
}
