/*
 * Holds the meter display texts that Gson reads from meter_free_articles_text and
 * meter_get_access_text; the access text may be missing.
 */
package fi.selbenix.maggio.library.paywall

import com.google.gson.annotations.SerializedName
import fi.selbenix.maggio.library.util.PluralFormatString

data class MeterDisplayConfig(
    @SerializedName(value = "meter_free_articles_text")
    val freeArticlesText: PluralFormatString,

    @SerializedName(value = "meter_get_access_text")
    val getAccessText: String?,
)
