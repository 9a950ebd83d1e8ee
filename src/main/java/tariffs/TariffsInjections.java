package tariffs;

import app.tariffs.TariffsPresenter;
import app.tariffs.TariffsView2;
import ru.zenrenix.taxophone.ui.tariffs.TariffsActivity;

/**
 * Writes the injected presenter and view straight into the activity's fields.
 */
public final class TariffsInjections {

    public static void injectPresenter(TariffsActivity instance, TariffsPresenter presenter) {
        instance.presenter = presenter;
    }

    public static void injectView(TariffsActivity instance, TariffsView2 view) {
        instance.view = view;
    }
}
