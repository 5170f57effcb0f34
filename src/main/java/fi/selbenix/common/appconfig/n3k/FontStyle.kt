/*
 * Font file style, read from JSON as "normal" or "italic".
 */
package fi.selbenix.common.appconfig.n3k

import com.google.gson.annotations.SerializedName

enum class FontStyle {
    @SerializedName("normal")
    NORMAL,

    @SerializedName("italic")
    ITALIC,
}
