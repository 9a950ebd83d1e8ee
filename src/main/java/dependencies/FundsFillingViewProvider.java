package dependencies;

import dagger.internal.Preconditions;

import app.funds.FundsFillingView2;

/**
 * Hands out what FundsFillingModule.view() builds; null is refused, as in Dagger's
 * generated factories.
 */
public final class FundsFillingViewProvider {

    public static FundsFillingView2 provide(FundsFillingModule module) {
        return Preconditions.checkNotNullFromProvides(module.view());
    }
}
