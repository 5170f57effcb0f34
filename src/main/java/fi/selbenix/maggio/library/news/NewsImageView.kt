package fi.selbenix.maggio.library.news

import android.content.Context
import android.view.ViewGroup
import android.widget.ImageView

/**
 * An image of the news list, in a card that gives its background and corner radius. cancel()
 * stops the image's loading; the view then gets a new token for its next use.
 */
class NewsImageView(context: Context) : PlainCardView(context) {
    val imageView: ImageView = ImageView(context)

    var cancelToken: CancelToken = CancelToken()
        private set

    init {
        clipToOutline = true
        addView(imageView, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
    }

    fun cancel() {
        cancelToken.cancel()
        cancelToken = CancelToken()
    }
}
