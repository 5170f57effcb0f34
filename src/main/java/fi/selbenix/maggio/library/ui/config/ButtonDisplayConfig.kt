/*
 * Holds a button's look as Gson reads it from the appconfig, each field under its JSON key.
 */
package fi.selbenix.maggio.library.ui.config

import com.google.gson.annotations.SerializedName
import fi.selbenix.common.appconfig.ColorGroup
import fi.selbenix.common.appconfig.FontConfig

data class ButtonDisplayConfig(
    @SerializedName("font") val font: FontConfig,
    @SerializedName("text_color") val textColor: ColorGroup,
    @SerializedName("background_color") val backgroundColor: ColorGroup,
    @SerializedName("border_color") val borderColor: ColorGroup,
    @SerializedName("all_caps") private val allCapsRaw: Boolean?,
) {
    /**
     * A missing or null "all_caps" value leaves allCapsRaw null, which reads as false, so labels
     * keep their case.
     */
    val allCaps: Boolean get() = allCapsRaw ?: false
}
