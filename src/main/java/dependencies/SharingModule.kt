/*
 * Builds the sharing screen's presenter and view from the stored Context; neither is cached, so
 * each call yields a separate object.
 */
package dependencies

import android.content.Context
import app.sharing.SharingPresenter
import app.sharing.SharingPresenterImpl
import app.sharing.SharingView2
import ru.zenrenix.taxophone.ui.sharing.SharingView

class SharingModule(private val context: Context) {

    fun presenter(): SharingPresenter {
        return SharingPresenterImpl(context)
    }

    fun view(): SharingView2 {
        return SharingView(context)
    }
}
