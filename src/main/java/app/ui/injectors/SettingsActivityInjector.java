package app.ui.injectors;

import ru.zenrenix.taxophone.ui.settings.SettingsActivity;

/**
 * Injects the fields of a SettingsActivity passed in by the caller.
 */
public interface SettingsActivityInjector {
    void injectMembers(SettingsActivity settingsActivity);
}
