package sharing;

import app.sharing.SharingPresenter;
import app.sharing.SharingView2;
import ru.zenrenix.taxophone.ui.sharing.SharingActivity;

/**
 * Writes the injected presenter and view straight into the activity's fields.
 */
public final class SharingInjections {

    public static void injectPresenter(SharingActivity instance, SharingPresenter presenter) {
        instance.presenter = presenter;
    }

    public static void injectView(SharingActivity instance, SharingView2 view) {
        instance.view = view;
    }
}
