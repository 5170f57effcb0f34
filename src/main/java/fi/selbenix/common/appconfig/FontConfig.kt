package fi.selbenix.common.appconfig

import com.google.gson.annotations.SerializedName

/** A font by name and size (sp) from the appconfig. */
data class FontConfig(
    @SerializedName("name") val name: String,
    @SerializedName("size") val size: Float,
)
