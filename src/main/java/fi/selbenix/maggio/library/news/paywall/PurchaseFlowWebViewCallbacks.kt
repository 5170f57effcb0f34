/*
 * Parses URLs with the custom "rare" scheme, raised by paywall pages, into typed callbacks.
 * onCallback uses the host as the action and all query parameters as a map. It returns null for
 * other schemes, unknown actions or unreadable queries.
 */
package fi.selbenix.maggio.library.news.paywall

import android.net.Uri
import fi.selbenix.common.Log

/**
 * Keeps the first value for each name via getQueryParameter. Returns null when the names cannot be
 * read, as Android throws for non-hierarchical URIs.
 */
fun Uri.getQueryParameters(): Map<String, String>? {
    val names = runCatching { queryParameterNames }
        .onFailure { e -> Log.warn(e) }
        .getOrNull() ?: return null

    return names.mapNotNull { name ->
        val value = getQueryParameter(name) ?: return@mapNotNull null
        name to value
    }.toMap()
}

object PurchaseFlowWebViewCallbacks {
    sealed class Callback {
        abstract val params: Map<String, String>

        data class Subscribe(override val params: Map<String, String>) : Callback()
        data class Register(override val params: Map<String, String>) : Callback()
        data class SignIn(override val params: Map<String, String>) : Callback()
        data class AskPermission(override val params: Map<String, String>) : Callback()
        data class ReturnToFrontPage(override val params: Map<String, String>) : Callback()
        data class CloseView(override val params: Map<String, String>) : Callback()
        data class UniversalLink(val url: String, override val params: Map<String, String>) : Callback()
        data class ResetMeter(override val params: Map<String, String>) : Callback()
    }

    fun onCallback(urlString: String): Callback? {
        val url = Uri.parse(urlString)
        if (url.scheme != "rare") {
            return null
        }

        val action = url.host
        val params = url.getQueryParameters() ?: return null

        // A universal_link without a url parameter yields null instead of a callback.
        return when (action) {
            "subscribe" -> Callback.Subscribe(params)
            "sign_in" -> Callback.SignIn(params)
            "register" -> Callback.Register(params)
            "return_to_front_page" -> Callback.ReturnToFrontPage(params)
            "close" -> Callback.CloseView(params)
            // rare://universal_link?url=<link>
            "universal_link" -> params["url"]?.let { Callback.UniversalLink(it, params) }
            "reset_meter" -> Callback.ResetMeter(params)
            // Strips a leading "/?name=" prefix from the parameter values
            "ask_permission" -> {
                // The greedy match removes everything up to the last "=", so "/?a=b=c" becomes
                // "c". Values without a leading "/?" stay unchanged.
                val updatedParams = params.map { (key, value) ->
                    key to value.replace("^/\\?.*\\=".toRegex(), "")
                }.toMap()
                Callback.AskPermission(updatedParams)
            }
            else -> null
        }
    }
}
