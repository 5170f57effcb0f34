/*
 * Describes one HTTP request that an analytics event sends. Its fields are read from snake_case
 * keys by both Gson and kotlinx.serialization. getOutputMode picks how the body goes out from
 * whichever body field is set, and every field defaults to null.
 */
package fi.selbenix.common.analytics.http

import com.google.gson.annotations.SerializedName
import fi.selbenix.common.RawJsonStringSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@kotlinx.serialization.Serializable
open class HttpAnalyticsEvent {
    open val body: String? = null
    @SerializedName("body_parameters")
    @SerialName("body_parameters")
    open val bodyParameters: HashMap<String, String>? = null
    /**
     * For kotlinx.serialization this field uses RawJsonStringSerializer rather than the default
     * String serializer.
     */
    @SerializedName("body_json")
    @Serializable(RawJsonStringSerializer::class)
    @SerialName("body_json")
    open val bodyJson: String? = null
    open val method: String? = null
    open val url: String? = null
    open val headers: HashMap<String, String>? = null
    @SerializedName("required_privacy_policy_consent_key")
    @SerialName("required_privacy_policy_consent_key")
    open val requiredPrivacyPolicyConsentKey: String? = null
    @SerializedName("response_store_key")
    @SerialName("response_store_key")
    open val responseStoreKey: String? = null
    
    enum class OutputMode {
        TEXT,
        JSON,
        FORM,
    }

    /**
     * Leaves out body, bodyJson, the consent key and the response store key.
     */
    override fun toString(): String {
        return "HttpAnalyticsEvent{" +
                "bodyParameters=" + bodyParameters +
                ", method='" + method + '\'' +
                ", url='" + url + '\'' +
                ", headers=" + headers +
                '}';
    }

    /**
     * The order of checks sets precedence: body, then bodyJson, then bodyParameters. If both body
     * and bodyJson are set, the result is TEXT. If no body field is set, it also falls back to
     * TEXT.
     */
    open fun getOutputMode(): OutputMode {
        return when {
            body != null -> OutputMode.TEXT
            bodyJson != null -> OutputMode.JSON
            bodyParameters != null -> OutputMode.FORM
            else -> OutputMode.TEXT
        }
    }
}
