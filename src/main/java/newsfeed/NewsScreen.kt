package newsfeed

/**
 * The news screen as its presenter sees it.
 */
interface NewsScreen {

    interface Callback {
        /**
         * The categories changed with a load; the screen sets up its tabs again.
         */
        fun loadNews()

        /**
         * The user dismissed the offers; the screen closes.
         */
        fun onDismiss()
    }
}
