package app.feedbacks

/**
 * Presenter of the contact-the-company screen.
 */
interface FeedbacksPresenter {

    fun attachView(view: FeedbacksView2)

    /**
     * Shows the selected company's contacts.
     */
    fun start()

    fun detachView()
}
