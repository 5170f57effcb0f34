/*
 * Describes an alert from the app configuration. Both kotlinx.serialization and Gson can read it,
 * since every field carries both name annotations with the same JSON keys.
 */
package fi.selbenix.common.appconfig

import com.google.gson.annotations.SerializedName
import fi.selbenix.common.OptionalUrlSerializer
import java.net.URL
import java.util.Date
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * An alert the app configuration asks to show (read by kotlinx and by Gson). [modified] is given
 * in seconds since the epoch.
 */
@Serializable
data class AlertDescription(
    @SerialName("identifier") @SerializedName("identifier") val identifier: String = "",
    @SerialName("title") @SerializedName("title") val title: String = "",
    @SerialName("buttons") @SerializedName("buttons") val buttons: List<Button> = emptyList(),
    @SerialName("max_version") @SerializedName("max_version") val maxVersion: Int? = null,
    @SerialName("modified") @SerializedName("modified") private val modifiedSeconds: Long? = null,
    @SerialName("nag_type") @SerializedName("nag_type") val nagType: NagType = NagType.ONCE,
) {
    /**
     * Converts the stored seconds to milliseconds for Date: 1700 seconds gives Date(1700000), and
     * an absent value stays null.
     */
    val modified: Date? get() = modifiedSeconds?.let { Date(it * 1000) }

    /**
     * actionUrl is optional, but title has no default, so kotlinx decoding of a button without a
     * title fails.
     */
    @Serializable
    data class Button(
        @SerialName("title") @SerializedName("title") val title: String,
        @SerialName("action_url") @SerializedName("action_url") @Serializable(with = OptionalUrlSerializer::class) val actionUrl: URL? = null,
    )

    @Serializable
    enum class NagType {
        /**
         * Both annotation sets map lowercase JSON strings, such as always_quit, to these
         * constants.
         */
        @SerialName("always") @SerializedName("always") ALWAYS,
        @SerialName("once") @SerializedName("once") ONCE,
        @SerialName("always_quit") @SerializedName("always_quit") ALWAYS_QUIT,
    }
}
