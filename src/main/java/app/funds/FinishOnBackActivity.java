/*
 * Abstract activity that handles back by finishing itself, without calling the inherited
 * onBackPressed.
 */
package app.funds;

import ru.zenrenix.taxophone.view.activities.base.BaseActivity;

public abstract class FinishOnBackActivity extends BaseActivity {

    @Override
    public void onBackPressed() {
        finish();
    }
}
