/*
 * Contract for injecting dependencies into a given FundsFillingActivity instance.
 */
package app.ui.injectors;

import ru.zenrenix.taxophone.ui.funds_filling.FundsFillingActivity;

public interface FundsFillingActivityInjector {
    void injectMembers(FundsFillingActivity fundsFillingActivity);
}
