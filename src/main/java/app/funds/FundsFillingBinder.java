/*
 * Static helpers that place a FundsFillingView2 and a FundsFillingContract presenter into a
 * FundsFillingActivity's fields; each call overwrites one field with the given value.
 */
package app.funds;

import ru.zenrenix.taxophone.ui.funds_filling.FundsFillingActivity;
import ru.zenrenix.taxophone.ui.funds_filling.FundsFillingContract;

public final class FundsFillingBinder {

    public static void injectView(FundsFillingActivity target, FundsFillingView2 value) {
        target.fundsFillingView = value;
    }

    public static void injectPresenter(FundsFillingActivity target, FundsFillingContract value) {
        target.presenter = value;
    }
}
