package dependencies;

import dagger.internal.Preconditions;

import ru.zenrenix.taxophone.ui.funds_filling.FundsFillingContract;

/**
 * Hands out what FundsFillingModule.presenter() builds; null is refused, as in Dagger's
 * generated factories.
 */
public final class FundsFillingScreenProvider {

    public static FundsFillingContract provide(FundsFillingModule module) {
        return Preconditions.checkNotNullFromProvides(module.presenter());
    }
}
