package app.family

import analytics.Analytics
import ru.zenrenix.taxophone.ui.family.FamilyContract

/**
 * Presenter of the family account screen.
 */
interface FamilyPresenter {

    /**
     * The screen, asked to open the add-card form.
     */
    interface CloseCallback {
        fun openAddCard()
    }

    fun attachView(view: FamilyContract)

    fun setListener(listener: CloseCallback)

    fun onStart()

    /**
     * Fills the view with the payment list, the invite button and the form handlers.
     */
    fun setupView()

    /**
     * Loads the family members and the cards again.
     */
    fun onRefresh()

    fun onCardAdded()

    /**
     * Closes the member form if open; false when the screen may close.
     */
    fun onBackPressed(): Boolean

    fun getPaymentManagerAnalytics(): Analytics

    fun onDestroy()
}
