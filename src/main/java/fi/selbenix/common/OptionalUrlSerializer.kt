/*
 * Reads and writes a URL as a plain string for kotlinx.serialization, turning any string that
 * java.net.URL rejects into a null value instead of a decoding error.
 */
package fi.selbenix.common

import java.net.URL

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

// Deserializes to null when a URL cannot be created from the string.
internal object OptionalUrlSerializer : KSerializer<URL?> {
    override val descriptor: SerialDescriptor =
        PrimitiveSerialDescriptor("URL", PrimitiveKind.STRING)

    /**
     * runCatching catches any exception from decoding or from the URL constructor, such as a
     * string with no protocol, and gives null in its place.
     */
    override fun deserialize(decoder: Decoder) = runCatching {
        URL(decoder.decodeString())
    }.getOrNull()

    override fun serialize(encoder: Encoder, value: URL?) {
        encoder.encodeString(value.toString())
    }
}
