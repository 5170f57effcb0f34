/*
 * Encodes a java.net.URL as its plain string and decodes it back with the URL constructor.
 */
package fi.selbenix.common

import java.net.URL
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/** A URL as its string; unlike [OptionalUrlSerializer] an invalid URL fails the decode. */
object UrlSerializer : KSerializer<URL> {
    /**
     * Declared as a primitive string, so formats such as JSON write a bare string value.
     */
    override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor("URL", PrimitiveKind.STRING)

    override fun deserialize(decoder: Decoder): URL {
        val text = decoder.decodeString()
        return try {
            URL(text)
        } catch (e: Exception) {
            // Constructor failures, such as a missing or unknown protocol, are rethrown as
            // SerializationException so the decoder reports them with the offending text.
            throw SerializationException("Invalid URL '$text'", e)
        }
    }

    override fun serialize(encoder: Encoder, value: URL) {
        encoder.encodeString(value.toString())
    }
}
