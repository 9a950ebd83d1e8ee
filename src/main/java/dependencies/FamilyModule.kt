package dependencies

import android.content.Context
import app.family.FamilyPresenter
import app.family.FamilyPresenter2
import ru.zenrenix.taxophone.ui.family.FamilyContract
import ru.zenrenix.taxophone.ui.family.FamilyView

/**
 * presenter() builds FamilyPresenter2 and view() builds FamilyView, both new per call.
 */
class FamilyModule(private val context: Context) {

    fun presenter(): FamilyPresenter {
        return FamilyPresenter2(context)
    }

    fun view(): FamilyContract {
        return FamilyView(context)
    }
}
