package settings;

import app.settings.SettingsPresenter;
import presentation.SettingsScreen;
import ru.zenrenix.taxophone.ui.settings.SettingsActivity;

/**
 * Writes the injected presenter and view straight into the activity's fields.
 */
public final class SettingsInjections {

    public static void injectPresenter(SettingsActivity instance, SettingsPresenter presenter) {
        instance.presenter = presenter;
    }

    public static void injectView(SettingsActivity instance, SettingsScreen view) {
        instance.view = view;
    }
}
