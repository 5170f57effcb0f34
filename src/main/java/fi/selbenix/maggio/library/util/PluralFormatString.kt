package fi.selbenix.maggio.library.util

import com.google.gson.annotations.SerializedName
import java.util.Locale

/**
 * Format a string depending on plural info. Supports always setting a format string for the "other" variant
 * which is used when there isn't a more specific variant.
 */
class PluralFormatString(
    @SerializedName("other")
    private val otherFormat: String,
    @SerializedName("one")
    private val oneFormat: String?
) {

    /**
     * Only a count of exactly 1 uses the "one" variant; 0 and negatives use "other". ROOT keeps
     * digits ASCII whatever the device locale.
     */
    fun formattedForCount(count: Int): String {
        return if (count == 1 && oneFormat != null) {
            java.lang.String.format(Locale.ROOT, oneFormat, count)
        } else {
            java.lang.String.format(Locale.ROOT, otherFormat, count)
        }
    }

}
