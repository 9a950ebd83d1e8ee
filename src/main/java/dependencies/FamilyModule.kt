package dependencies

import android.content.Context
import app.family.FamilyPresenter
import app.family.FamilyPresenterImpl
import ru.zenrenix.taxophone.ui.family.FamilyContract
import ru.zenrenix.taxophone.ui.family.FamilyView

/**
 * presenter() builds FamilyPresenterImpl and view() builds FamilyView, both new per call.
 */
class FamilyModule(private val context: Context) {

    fun presenter(): FamilyPresenter {
        return FamilyPresenterImpl(context)
    }

    fun view(): FamilyContract {
        return FamilyView(context)
    }
}
