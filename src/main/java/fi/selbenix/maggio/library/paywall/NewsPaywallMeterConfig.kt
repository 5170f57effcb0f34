/*
 * Holds the metered-paywall settings that Gson fills from the JSON keys named in the annotations,
 * and exposes them through non-null getters. Optional keys land in nullable private properties,
 * and the public getters turn a missing value into false or an empty list. Display texts are read
 * through the nested display config instead of being exposed directly.
 */
package fi.selbenix.maggio.library.paywall

import com.google.gson.annotations.SerializedName
import fi.selbenix.maggio.library.util.PluralFormatString

data class NewsPaywallMeterConfig(
    @SerializedName("free_articles_for_period") val freeArticlesPerPeriod: Int,
    @SerializedName("calendar_period") private val _calendarPeriod: String,
    @SerializedName("display_config") private val displayConfig: MeterDisplayConfig,
    @SerializedName(
        "show_full_paywall_when_all_articles_used"
    ) private val _showFullPaywallWhenAllArticlesUsed: Boolean?,
    @SerializedName("required_entitlements") private val _requiredEntitlements: List<String>?,
    @SerializedName("hide_meter_strip") private val _hideMeterStrip: Boolean?,
    @SerializedName(
        "auto_consume_metered_access_on_article_appear"
    ) private val _autoConsumeMeteredAccessOnArticleAppear: Boolean?
) {
    val calendarPeriod: String
        get() = _calendarPeriod

    val showFullPaywallWhenAllArticlesUsed: Boolean
        get() = _showFullPaywallWhenAllArticlesUsed ?: false

    val requiredEntitlements: List<String>
        get() = _requiredEntitlements ?: emptyList()

    val hideMeterStrip: Boolean
        get() = _hideMeterStrip ?: false

    val autoConsumeMeteredAccessOnArticleAppear: Boolean
        get() = _autoConsumeMeteredAccessOnArticleAppear ?: false

    /**
     * Passes on the display config's access text unchanged and stays nullable, unlike the
     * defaulted getters above.
     */
    val getAccessString: String?
        get() = displayConfig.getAccessText

    val freeArticlesFormatString: PluralFormatString
        get() = displayConfig.freeArticlesText

}
