/*
 * kotlinx.serialization reader for consent bound parameters, the counterpart of the Gson parser.
 * It is decode-only: serialize throws.
 */
package fi.selbenix.common.analytics.http

import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

@OptIn(ExperimentalSerializationApi::class)
internal object BoundParameterSerializer: KSerializer<BoundParameter?> {
    override val descriptor: SerialDescriptor = buildClassSerialDescriptor("BoundParameter")

    override fun deserialize(decoder: Decoder): BoundParameter? {
        // Fails with IllegalArgumentException under any non-JSON format, because the body reads
        // raw JSON elements.
        require(decoder is JsonDecoder)
        // Throws if the element is not a JSON object.
        val json = decoder.decodeJsonElement().jsonObject

        // Any other type, or any missing field below, yields null instead of an error.
        return if (json["type"]?.jsonPrimitive?.content == "consent") {
            val parameter = json["parameter"]?.jsonPrimitive?.content ?: return null
            val value = json["value"]?.jsonObject ?: return null

            val consentKey = value["consent_key"]?.jsonPrimitive?.content ?: return null
            // Both branch values stay raw JsonElements, so they can be any JSON shape.
            val ifConsentGiven = value["if_consent_given"] ?: return null
            val ifConsentNotGiven = value["if_consent_not_given"] ?: return null

            BoundParameterConsent(parameter, consentKey, ifConsentGiven, ifConsentNotGiven)
        } else {
            null
        }
    }

    override fun serialize(encoder: Encoder, value: BoundParameter?) {
        throw NotImplementedError()
    }
}
