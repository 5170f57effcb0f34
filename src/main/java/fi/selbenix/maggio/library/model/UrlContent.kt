package fi.selbenix.maggio.library.model

import fi.selbenix.common.extensions.optStringOrNull
import java.net.URL
import org.json.JSONObject

/**
 * A web page shown as a tab. The user's token goes into the URL fragment under tokenFragmentKey,
 * or into a Bearer header when requestToken is set.
 */
data class UrlContent(
    val url: URL,
    val tokenFragmentKey: String?,
    val requestToken: TokenSource?,
) {
    enum class TokenSource(val value: String) {
        ENTITLEMENTS("entitlements"),
        ACCESS_TOKEN("access_token"),
    }

    companion object {
        /** Reads the tab's url_content object; null without a valid url. */
        fun parse(tabJson: JSONObject): UrlContent? {
            val json = tabJson.optJSONObject("url_content") ?: return null
            val url = json.optStringOrNull("url")?.let { runCatching { URL(it) }.getOrNull() } ?: return null
            val requestToken = json.optStringOrNull("request_token")?.let { key -> TokenSource.entries.find { it.value == key } }
            return UrlContent(url, json.optStringOrNull("token_fragment_key"), requestToken)
        }
    }
}
