package fi.selbenix.common.appconfig

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

/**
 * A serializer that extracts a nested SDK configuration from the App Config JSON.
 *
 * The App Config JSON is first decoded into a generic [JsonObject]. If [nestedConfigKey] is given
 * and present, the object under that key is decoded with [configSerializer]; otherwise the whole
 * object is decoded.
 *
 * Serialization is not supported.
 *
 * @param T The [SdkConfig] to use. Should be exactly the same as the type of your implementation
 * class.
 */
public class SdkConfigSerializer<T : SdkConfig>(
    private val configSerializer: KSerializer<T>,
    private val nestedConfigKey: String? = null,
) : KSerializer<T> {

    override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor("SdkConfig", PrimitiveKind.STRING)

    override fun deserialize(decoder: Decoder): T {
        // Only kotlinx Json decoding is supported; other formats fail with
        // IllegalArgumentException.
        require(decoder is JsonDecoder)
        val jsonElement = decoder.decodeJsonElement()
        // Throws if the root is not a JSON object.
        val jsonObject = jsonElement.jsonObject
        // A missing key falls back to the whole object; a present non-object value throws.
        val innerObject: JsonObject = nestedConfigKey?.let {
            jsonObject[it]?.jsonObject
        } ?: jsonObject
        // Uses the caller's Json instance, so its settings, such as ignoreUnknownKeys, apply here
        // too.
        return decoder.json.decodeFromJsonElement(configSerializer, innerObject)
    }

    override fun serialize(encoder: Encoder, value: T) {
        throw NotImplementedError("Serialization is not supported")
    }
}
