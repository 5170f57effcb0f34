package fi.selbenix.maggio.library.news

import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ProgressBar
import fi.selbenix.ads.MraidWebViewWrapper
import fi.selbenix.maggio.library.login.LoginStateProvider.LoginState
import fi.selbenix.maggio.library.login.LoginStateProvider

/**
 * One article page of the article swiper: the WebView (in its MRAID wrapper) inside a container
 * with a progress bar. baseUrl is the article URL last loaded; article is the full article once
 * fetched. A change of the login state reloads the page, so its content follows the user's access.
 */
class WebViewHolder(
    val webView: WebView,
    val containerView: FrameLayout,
    val mraidWebViewWrapper: MraidWebViewWrapper,
    val progressBar: ProgressBar,
    var publisherId: String,
) : LoginStateProvider.Listener {
    var baseUrl: String? = null
    var initialUrlLoaded: Boolean = false
    var article: NewsArticleFeedArticle? = null

    override fun onUserLoggedInStatusChanged(status: LoginState) {
        baseUrl?.let { webView.loadUrl(it) }
    }
}
