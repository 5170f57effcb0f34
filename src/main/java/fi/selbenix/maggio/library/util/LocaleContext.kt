/*
 * Wraps a Context so that resources and strings resolve for a chosen locale. With a locale,
 * lookups go through a derived configuration context. Without one, the given context is used
 * unchanged. The getString overloads and resources simply forward to whichever context was picked.
 */
package fi.selbenix.maggio.library.util

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import fi.selbenix.common.Log
import java.util.Locale

/**
 * A Context that is localized for a specific [Locale].
 */
@SuppressLint("AppBundleLocaleChanges")
class LocaleContext(context: Context, locale: Locale?) {

    private val context: Context
    val locale: Locale

    init {
        if (locale != null) {
            // The new Configuration sets only the locale. createConfigurationContext overrides
            // just that field and keeps the rest of the base context's configuration.
            val config = Configuration()
            config.setLocale(locale)
            this.context = context.createConfigurationContext(config)
            this.locale = locale
        } else {
            Log.debug("Operating system too old or no locale given, using Context that was used for configuration.")
            this.context = context
            // Locale.ROOT is only what this object reports. String lookups still use whatever
            // locale the base context already has.
            this.locale = Locale.ROOT
        }
    }

    val resources: Resources
        get() = context.resources

    fun getString(resourceId: Int): String {
        return context.getString(resourceId)
    }

    fun getString(resourceId: Int, vararg formatArgs: Any): String {
        return context.getString(resourceId, *formatArgs)
    }
}
