// Stand-in for the app's optional Smart ads module (an ad service, not rebuilt): it makes no ads.
package fi.selbenix.smartads

import android.content.Context
import fi.selbenix.common.AdViewContainer
import fi.selbenix.common.AdViewProvider

class SmartadsAdViewProvider(@Suppress("unused") settings: String?) : AdViewProvider {
    override val id = "smartads"
    override var context: Context? = null
    override var iabConsentString: String? = null
    override var usPrivacyConsentString: String? = null

    override fun createAdView(adData: String, availableWidth: Int, availableHeight: Int): AdViewContainer? = null
}
