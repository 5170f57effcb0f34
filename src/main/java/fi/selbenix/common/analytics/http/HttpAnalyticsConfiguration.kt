/*
 * Holds HTTP analytics settings decoded from JSON, with the Gson and kotlinx names mapped to the
 * same snake_case keys. The consent-key list and the key-to-attributes lookup are rebuilt on every
 * read from attributesRequiringPrivacyPolicyConsentKeys, so they follow any later reassignment of
 * that array. The external section goes through a custom serializer that turns each logger's
 * settings into plain Kotlin values.
 */
package fi.selbenix.common.analytics.http

import com.google.gson.annotations.SerializedName
import kotlinx.serialization.Contextual
import kotlinx.serialization.SerialName
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

@Serializable
class HttpAnalyticsConfiguration {
    var events: HashMap<String, Array<HttpAnalyticsEvent>>? = null

    @SerializedName("attributes_requiring_privacy_policy_consent_keys")
    @SerialName("attributes_requiring_privacy_policy_consent_keys")
    var attributesRequiringPrivacyPolicyConsentKeys: Array<ConsentKeyAttributes>? = null

    @SerializedName("bound_parameters")
    @SerialName("bound_parameters")
    var boundParameters: Array<@Serializable(with = BoundParameterSerializer::class) BoundParameter?>? = null

    @SerializedName("external")
    @Serializable(with = ExternalConfigSerializer::class)
    var external: Map<String, Map<String, @Contextual Any>>? = null

    /**
     * Returns an empty list when the key is unknown or the consent array is null.
     */
    fun attributesForConsentKey(key: String): List<String> = consentKeysMap[key] ?: emptyList()

    val consentKeys: List<String>
        get() = attributesRequiringPrivacyPolicyConsentKeys?.map { it.key } ?: emptyList()

    /**
     * If two entries share a key, toMap keeps the last one, so [("a",[x]),("a",[y])] gives a→[y].
     */
    private val consentKeysMap: Map<String, List<String>>
        get() = attributesRequiringPrivacyPolicyConsentKeys?.map { consentKeyAttributes ->
            consentKeyAttributes.key to consentKeyAttributes.attributes
        }?.toMap() ?: emptyMap()
}

/** Reads `external` (logger name → its settings) as plain values; null settings are left out. */
internal object ExternalConfigSerializer : KSerializer<Map<String, Map<String, Any>>> {
    override val descriptor: SerialDescriptor = JsonObject.serializer().descriptor

    override fun deserialize(decoder: Decoder): Map<String, Map<String, Any>> {
        // Reading the raw element tree needs a JSON decoder, so any other format fails here with
        // IllegalArgumentException.
        require(decoder is JsonDecoder)
        // Each logger's settings must itself be a JSON object, or jsonObject throws. Values that
        // convert to null are dropped, which is what lets the unchecked cast to non-null Any hold.
        return decoder.decodeJsonElement().jsonObject.mapValues { (_, settings) ->
            @Suppress("UNCHECKED_CAST")
            (settings.jsonObject.mapValues { it.value.toPlainValue() }.filterValues { it != null } as Map<String, Any>)
        }
    }

    override fun serialize(encoder: Encoder, value: Map<String, Map<String, Any>>) {
        throw NotImplementedError()
    }
}
