/*
 * Builds the user-info screen's parts from the stored Context: view() returns a UserInfoView typed
 * as MainMenuUi, and presenter() returns a ProfilePresenter typed as MainMenuView.
 */
package dependencies

import android.content.Context
import app.mainmenu.MainMenuUi
import app.mainmenu.MainMenuView
import app.mainmenu.ProfilePresenter
import ru.zenrenix.taxophone.ui.user_info.UserInfoView

class UserInfoModule(private val context: Context) {

    fun view(): MainMenuUi {
        return UserInfoView(context)
    }

    fun presenter(): MainMenuView {
        return ProfilePresenter(context)
    }
}
