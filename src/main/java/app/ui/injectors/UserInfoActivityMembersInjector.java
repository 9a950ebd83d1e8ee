/*
 * Sets two members of a UserInfoActivity through UserInfoActivitySetters, with objects built from
 * one UserInfoModule. setComponent rejects null and build() fails until it has been called, so
 * every injector holds a module.
 */
package app.ui.injectors;

import dagger.internal.Preconditions;

import dependencies.UserInfoModule;
import dependencies.UserInfoPresenterProvider;
import dependencies.UserInfoViewProvider;

import app.mainmenu.UserInfoActivitySetters;

import ru.zenrenix.taxophone.ui.user_info.UserInfoActivity;

public final class UserInfoActivityMembersInjector implements UserInfoActivityInjector {
    private final UserInfoModule component;

    private UserInfoActivityMembersInjector(UserInfoModule userInfoModule) {
        this.component = userInfoModule;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private UserInfoModule component;

        private Builder() {
        }

        public Builder setComponent(UserInfoModule userInfoModule) {
            this.component = Preconditions.checkNotNull(userInfoModule);
            return this;
        }

        /**
         * Fails through checkBuilderRequirement when setComponent was never called.
         */
        public UserInfoActivityInjector build() {
            Preconditions.checkBuilderRequirement(this.component, UserInfoModule.class);
            return new UserInfoActivityMembersInjector(this.component);
        }
    }

    @Override
    public void injectMembers(UserInfoActivity userInfoActivity) {
        inject(userInfoActivity);
    }

    private UserInfoActivity inject(UserInfoActivity userInfoActivity) {
        // The presenter provider's result goes to setMainMenuView and the view provider's result
        // to setMainMenuUi, in that order, and both providers run again on every call.
        UserInfoActivitySetters.setMainMenuView(userInfoActivity, UserInfoPresenterProvider.provide(this.component));
        UserInfoActivitySetters.setMainMenuUi(userInfoActivity, UserInfoViewProvider.provide(this.component));
        return userInfoActivity;
    }
}
