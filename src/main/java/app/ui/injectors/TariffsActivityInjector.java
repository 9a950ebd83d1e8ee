package app.ui.injectors;

import ru.zenrenix.taxophone.ui.tariffs.TariffsActivity;

/**
 * Injects the fields of a TariffsActivity passed in by the caller.
 */
public interface TariffsActivityInjector {
    void injectMembers(TariffsActivity tariffsActivity);
}
