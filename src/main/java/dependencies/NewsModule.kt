/*
 * Builds the news screen's presenter and view from the stored Context, creating a new object on
 * each call.
 */
package dependencies

import android.content.Context
import app.news.NewsPresenter
import app.news.NewsPresenterImpl
import app.news.NewsView2
import ru.zenrenix.taxophone.ui.news.NewsView

class NewsModule(private val context: Context) {

    fun presenter(): NewsPresenter {
        return NewsPresenterImpl(context)
    }

    fun view(): NewsView2 {
        return NewsView(context)
    }
}
