/*
 * Gson-mapped settings button whose raw JSON fields stay private and are read through computed
 * getters.
 */
package fi.selbenix.maggio.library.io.model

import com.google.gson.annotations.SerializedName

data class SettingsViewButton(
    val title: String,
    @SerializedName("type") private val _type: String,
    val url: String?,
    @SerializedName("url_template")
    val urlTemplate: String?,
    val asset: String?,
    @SerializedName("logged_in_only") private val _loggedInOnly: Boolean?,
) {
    /**
     * A null or absent logged_in_only reads as false.
     */
    val loggedInOnly: Boolean
        get() = _loggedInOnly ?: false

    enum class Type {
        DELETE_ACCOUNT,
        EXTERNAL_URL,
        HTML_ASSET,
        UNKNOWN,
    }

    /**
     * The match is exact and case-sensitive, so "Delete_Account" or any unlisted type string
     * yields UNKNOWN. The value is recomputed on every read.
     */
    val type: Type
        get() = when (_type) {
            "delete_account" -> Type.DELETE_ACCOUNT
            "external_url" -> Type.EXTERNAL_URL
            "html_asset" -> Type.HTML_ASSET
            else -> Type.UNKNOWN
        }
}
