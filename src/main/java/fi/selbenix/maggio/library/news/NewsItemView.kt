package fi.selbenix.maggio.library.news

import android.content.Context
import android.widget.FrameLayout

/**
 * The view of one item (row cell) of the news list; its children come from the view pool. It takes
 * the touches put down on it, so that the list's TouchInterceptorFrameLayout sees the lift and
 * turns it into a tap.
 */
class NewsItemView(context: Context) : FrameLayout(context) {
    init {
        isClickable = true
    }
}
