package fi.selbenix.editions.reader.model

import android.content.Context

/**
 * The package variants this device can show, best first: high-density screens prefer the "hd"
 * variant of the pages.
 */
object VariantConfigurator {
    @JvmStatic
    fun buildPrioritizedSupportedVariantsList(context: Context): Array<String> =
        if (context.resources.displayMetrics.density >= 2f) arrayOf("hd", "sd") else arrayOf("sd", "hd")
}
