/*
 * Builds the About screen's presenter and view from the stored Context, creating a new object on
 * every call.
 */
package dependencies

import android.content.Context
import about.AboutPresenter
import app.about.AboutPresenterImpl
import app.about.AboutView2
import ru.zenrenix.taxophone.ui.about.AboutView

class AboutModule(private val context: Context) {

    fun presenter(): AboutPresenter {
        return AboutPresenterImpl(context)
    }

    fun view(): AboutView2 {
        return AboutView(context)
    }
}
