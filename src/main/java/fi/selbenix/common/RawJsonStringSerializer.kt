/*
 * Lets a String property hold the raw JSON text of whatever element stands in its place, whether
 * an object, an array or a primitive.
 */
package fi.selbenix.common

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder

object RawJsonStringSerializer : KSerializer<String> {
    override val descriptor: SerialDescriptor =
        PrimitiveSerialDescriptor("RawJsonStringSerializer", PrimitiveKind.STRING)

    override fun deserialize(decoder: Decoder): String {
        // This works only with the Json format; with any other decoder, require throws
        // IllegalArgumentException.
        require(decoder is JsonDecoder)
        val element = decoder.decodeJsonElement()
        return element.toString()
    }

    override fun serialize(encoder: Encoder, value: String) {
        // The text is written back as a quoted JSON string, so an object read as {"a":1} comes out
        // as the string "{\"a\":1}".
        encoder.encodeString(value)
    }
}
