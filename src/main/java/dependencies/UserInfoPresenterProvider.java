package dependencies;

import dagger.internal.Preconditions;

import app.mainmenu.MainMenuView;

/**
 * Hands out what UserInfoModule.presenter() builds; null is refused, as in Dagger's
 * generated factories.
 */
public final class UserInfoPresenterProvider {

    public static MainMenuView provide(UserInfoModule module) {
        return Preconditions.checkNotNullFromProvides(module.presenter());
    }
}
