package ru.zenrenix.taxophone.ui.balance_detail

import analytics.Analytics
import app.balancedetail.BalanceDetailView2

/**
 * Presenter of the balance and bonus history screen.
 */
interface BalanceDetailContract {

    /**
     * What the screen was opened for: the general history, or straight to the cashless account
     * or the bonus account (from a push).
     */
    enum class LaunchType {
        USUAL,
        CASHLESS,
        BONUS
    }

    fun attachView(view: BalanceDetailView2)

    fun getAnalytics(): Analytics

    fun getLaunchType(): LaunchType

    fun setLaunchType(type: LaunchType)

    fun onResume()

    fun onPause()

    fun onDestroy()
}
