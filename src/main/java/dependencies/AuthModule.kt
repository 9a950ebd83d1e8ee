/*
 * Builds the authentication presenter and page view from the stored Context, with a new object on
 * each call.
 */
package dependencies

import android.content.Context
import app.auth.AuthContract
import app.auth.AuthPageView
import app.auth.AuthPresenter
import ru.zenrenix.taxophone.ui.auth.AuthView

class AuthModule(private val context: Context) {

    fun presenter(): AuthContract {
        return AuthPresenter(context)
    }

    fun view(): AuthPageView {
        return AuthView(context)
    }
}
