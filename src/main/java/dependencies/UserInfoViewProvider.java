package dependencies;

import dagger.internal.Preconditions;

import app.mainmenu.MainMenuUi;

/**
 * Hands out what UserInfoModule.view() builds; null is refused, as in Dagger's
 * generated factories.
 */
public final class UserInfoViewProvider {

    public static MainMenuUi provide(UserInfoModule module) {
        return Preconditions.checkNotNullFromProvides(module.view());
    }
}
