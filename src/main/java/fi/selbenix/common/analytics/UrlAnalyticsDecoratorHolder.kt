package fi.selbenix.common.analytics

import fi.selbenix.common.interfaces.AnalyticsContextProvider
import java.net.URLEncoder

/**
 * Fills analytics values into the web addresses the app opens: a `{key}` placeholder in the URL is
 * replaced with the URL-encoded value of that key in the current analytics context.
 */
class UrlAnalyticsDecorator(private val contextProvider: AnalyticsContextProvider) {
    fun decorateUrl(url: String): String? {
        val context = contextProvider.analyticsContext()
        return PLACEHOLDER.replace(url) { match ->
            val key = match.groupValues[1]
            if (context.containsKey(key)) URLEncoder.encode(context[key]?.toString() ?: "", "UTF-8") else match.value
        }
    }

    private companion object {
        val PLACEHOLDER = Regex("\\{([A-Za-z0-9_.-]+)\\}")
    }
}

object UrlAnalyticsDecoratorHolder {
    @Volatile
    private var decorator: UrlAnalyticsDecorator? = null

    @JvmStatic
    fun configureUrlAnalyticsDecorator(contextProvider: AnalyticsContextProvider) {
        decorator = UrlAnalyticsDecorator(contextProvider)
    }

    /** Null until configured. */
    @JvmStatic
    fun decorator(): UrlAnalyticsDecorator? = decorator
}
