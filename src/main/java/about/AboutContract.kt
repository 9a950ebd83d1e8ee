package about

import app.about.AboutView2

/**
 * The About screen's view as the screen sees it; the same type as AboutView2.
 */
typealias AboutContract = AboutView2
