package fi.selbenix.common

import android.content.Context

/**
 * Makes banner ads of one ad network. Providers are created by reflection with a (String)
 * constructor taking their JSON settings.
 */
interface AdViewProvider {
    val id: String

    /** The current activity; null while there is none. */
    var context: Context?

    var iabConsentString: String?

    var usPrivacyConsentString: String?

    /** An ad for [adData] that fits the available size (pixels), or null when none can be made. */
    fun createAdView(adData: String, availableWidth: Int, availableHeight: Int): AdViewContainer?
}
