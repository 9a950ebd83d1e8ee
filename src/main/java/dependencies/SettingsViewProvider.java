package dependencies;

import dagger.internal.Preconditions;

import presentation.SettingsScreen;

/**
 * Hands out what SettingsModule.view() builds; null is refused, as in Dagger's
 * generated factories.
 */
public final class SettingsViewProvider {

    public static SettingsScreen provide(SettingsModule module) {
        return Preconditions.checkNotNullFromProvides(module.view());
    }
}
