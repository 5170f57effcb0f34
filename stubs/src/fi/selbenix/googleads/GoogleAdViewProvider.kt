// Stand-in for the app's optional Google ads module (an ad service, not rebuilt): it makes no ads,
// and web views need no registration.
package fi.selbenix.googleads

import android.content.Context
import android.webkit.WebView
import fi.selbenix.common.AdViewContainer
import fi.selbenix.common.AdViewProvider

class GoogleAdViewProvider(@Suppress("unused") settings: String?) : AdViewProvider {
    override val id = "google"
    override var context: Context? = null
    override var iabConsentString: String? = null
    override var usPrivacyConsentString: String? = null

    override fun createAdView(adData: String, availableWidth: Int, availableHeight: Int): AdViewContainer? = null
}

fun WebView.registerWebViewForGoogleAds() = Unit
