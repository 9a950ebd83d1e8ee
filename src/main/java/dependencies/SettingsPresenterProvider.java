package dependencies;

import dagger.internal.Preconditions;

import app.settings.SettingsPresenter;

/**
 * Hands out what SettingsModule.presenter() builds; null is refused, as in Dagger's
 * generated factories.
 */
public final class SettingsPresenterProvider {

    public static SettingsPresenter provide(SettingsModule module) {
        return Preconditions.checkNotNullFromProvides(module.presenter());
    }
}
