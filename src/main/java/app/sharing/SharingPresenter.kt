package app.sharing

/**
 * Presenter of the invite-friends screen.
 */
interface SharingPresenter {

    fun attachView(view: SharingView2)

    /**
     * Shows the client's referral code, the invite results and the promotion link.
     */
    fun start()

    fun detachView()
}
