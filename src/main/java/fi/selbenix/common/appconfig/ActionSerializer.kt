/*
 * Turns a JSON string into a RemoteReporting.Action by matching the exact text "enable" or
 * "disable"; the string descriptor makes formats treat the action as a bare string, not an object.
 */
package fi.selbenix.common.appconfig

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder

internal object ActionSerializer : KSerializer<RemoteReporting.Action> {
    override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor("Action", PrimitiveKind.STRING)

    override fun deserialize(decoder: Decoder): RemoteReporting.Action {
        // Decoders from non-JSON formats fail here with IllegalArgumentException.
        require(decoder is JsonDecoder)
        val action = decoder.decodeString()
        // Matching is case-sensitive, so any other text, such as "Enable", throws
        // IllegalStateException.
        return when (action) {
            "enable" -> RemoteReporting.Action.Enable
            "disable" -> RemoteReporting.Action.Disable
            else -> error("Unknown action: $action")
        }
    }

    override fun serialize(encoder: Encoder, value: RemoteReporting.Action) {
        TODO()
    }
}
