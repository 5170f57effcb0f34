/*
 * Opens a URL in a Custom Tab with the app's toolbar colours, and falls back to a plain URL intent
 * if launching throws.
 */
package fi.selbenix.common.ui

import android.app.Activity
import android.net.Uri
import androidx.browser.customtabs.CustomTabsIntent
import fi.selbenix.common.CommonIntentLauncher
import fi.selbenix.common.R
import java.net.URL

object CustomTabLauncher {
    fun openWebView(activity: Activity, url: URL) {
        val builder = CustomTabsIntent.Builder()
        // ORing with 0xFF000000 sets the alpha byte to full, so the toolbar colour is always
        // opaque.
        val color = activity.resources.getColor(R.color.richieCommonCustomTabToolbarColor) or 0xFF000000.toInt()
        builder.setToolbarColor(color)
        builder.setSecondaryToolbarColor(
            activity.resources.getColor(R.color.richieCommonCustomTabSecondaryToolbarColor),
        )
        builder.setShowTitle(true)
        val customTabIntent = builder.build()

        // Launch the url
        try {
            customTabIntent.intent.setData(Uri.parse(url.toString()))
            // Any exception here, such as no handler for the intent, leads to the fallback below.
            activity.startActivity(customTabIntent.intent, customTabIntent.startAnimationBundle)
        } catch (e: Exception) {
            // Custom tabs failed to launch, fall back to opening the url directly
            CommonIntentLauncher.openUrl(url.toString(), activity)
        }
    }
}
