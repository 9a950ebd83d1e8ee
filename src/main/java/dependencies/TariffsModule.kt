/*
 * Builds the tariffs screen's presenter and view from the stored Context; neither is cached, so
 * each call yields a separate object.
 */
package dependencies

import android.content.Context
import app.tariffs.TariffsPresenter
import app.tariffs.TariffsPresenterImpl
import app.tariffs.TariffsView2
import ru.zenrenix.taxophone.ui.tariffs.TariffsView

class TariffsModule(private val context: Context) {

    fun presenter(): TariffsPresenter {
        return TariffsPresenterImpl(context)
    }

    fun view(): TariffsView2 {
        return TariffsView(context)
    }
}
