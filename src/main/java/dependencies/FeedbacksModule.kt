/*
 * Builds the feedbacks screen's presenter and view, both constructed on the stored Context and
 * created anew each time they are requested.
 */
package dependencies

import android.content.Context
import app.feedbacks.FeedbacksPresenter
import app.feedbacks.FeedbacksPresenterImpl
import app.feedbacks.FeedbacksView2
import ru.zenrenix.taxophone.ui.feedbacks.FeedbacksView

class FeedbacksModule(private val context: Context) {

    fun presenter(): FeedbacksPresenter {
        return FeedbacksPresenterImpl(context)
    }

    fun view(): FeedbacksView2 {
        return FeedbacksView(context)
    }
}
