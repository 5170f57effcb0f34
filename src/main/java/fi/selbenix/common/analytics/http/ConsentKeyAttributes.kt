/*
 * Pairs a required privacy policy consent key with attribute names, read through the same JSON
 * field names by both Gson and kotlinx.serialization.
 */
package fi.selbenix.common.analytics.http

import com.google.gson.annotations.SerializedName

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
public data class ConsentKeyAttributes(
    @SerialName("required_privacy_policy_consent_key")
    @SerializedName("required_privacy_policy_consent_key")
    val key: String,
    @SerializedName("attributes")
    val attributes: List<String>
)
