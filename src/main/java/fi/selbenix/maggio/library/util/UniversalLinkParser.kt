package fi.selbenix.maggio.library.util

import android.os.Parcelable
import fi.selbenix.common.Log
import fi.selbenix.common.javascript.JavaScriptEngine
import kotlinx.parcelize.Parcelize
import org.json.JSONObject

/** What a link of the app's own web site leads to in the app. */
sealed class UniversalLinkParserResult {
    data object None : UniversalLinkParserResult()
    data class Article(val id: String) : UniversalLinkParserResult()
    data class SectionFront(val tabId: String) : UniversalLinkParserResult()

    /** A section front that the news section opener loads by its URL. */
    @Parcelize
    data class SectionFrontUrl(val url: String, val title: String?) : UniversalLinkParserResult(), Parcelable
    data class SectionAsset(val name: String) : UniversalLinkParserResult()

    sealed class Edition : UniversalLinkParserResult() {
        abstract val page: Int?

        data class Id(val id: String, override val page: Int?) : Edition()
        data class Title(val title: String, val productTag: String, override val page: Int?) : Edition()
    }
}

/**
 * Parses links with the appconfig's script (news.universal_link_parser_js). The script defines
 * `parseUniversalLink(url)`, which returns null or an object with a `type` ("article" + id,
 * "section" + tab_id, "section_url" + url [+ title], "edition" + id or title and product_tag
 * [+ page], "asset" + name).
 */
class UniversalLinkParser(script: String) {
    private var engine: JavaScriptEngine? = try {
        JavaScriptEngine().also { it.evaluate(script) }
    } catch (e: Exception) {
        Log.error("Universal link parser script failed", e)
        null
    }

    fun parse(url: String?): UniversalLinkParserResult {
        val engine = engine ?: return UniversalLinkParserResult.None
        url ?: return UniversalLinkParserResult.None
        val json = try {
            engine.evaluate("JSON.stringify(parseUniversalLink(${JSONObject.quote(url)}) || null)") as? String
        } catch (e: Exception) {
            Log.error("Universal link parser failed for $url", e)
            null
        } ?: return UniversalLinkParserResult.None
        val result = runCatching { JSONObject(json) }.getOrNull() ?: return UniversalLinkParserResult.None
        fun text(key: String) = result.optString(key).takeIf { it.isNotEmpty() }
        val page = if (result.has("page")) result.optInt("page") else null
        return when (result.optString("type")) {
            "article" -> text("id")?.let { UniversalLinkParserResult.Article(it) }
            "section" -> text("tab_id")?.let { UniversalLinkParserResult.SectionFront(it) }
            "section_url" -> text("url")?.let { UniversalLinkParserResult.SectionFrontUrl(it, text("title")) }
            "asset" -> text("name")?.let { UniversalLinkParserResult.SectionAsset(it) }
            "edition" -> text("id")?.let { UniversalLinkParserResult.Edition.Id(it, page) }
                ?: text("title")?.let { title -> text("product_tag")?.let { UniversalLinkParserResult.Edition.Title(title, it, page) } }
            else -> null
        } ?: UniversalLinkParserResult.None
    }

    fun invalidate() {
        engine?.close()
        engine = null
    }
}
