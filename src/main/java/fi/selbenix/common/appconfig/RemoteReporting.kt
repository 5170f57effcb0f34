package fi.selbenix.common.appconfig

import com.google.gson.GsonBuilder
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName
import com.google.gson.reflect.TypeToken
import java.lang.reflect.Type
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder

/**
 * This is a function that allows to use [shouldAcceptRemoteReportingEvent] providing the [service],
 * [message] and [context] directly.
 */
public fun shouldAcceptRemoteReportingEvent(configs: Collection<RemoteReporting>, service: String, message: String, context: Any?): Boolean {
    return shouldAcceptRemoteReportingEvent(configs, RemoteReportingEvent(service = service, message = message, context = context))
}

/**
 * Iterates over the configurations and uses the first action (enable or disable) one of them
 * returns. If no configuration returns an action, it will accept the event.
 */
public fun shouldAcceptRemoteReportingEvent(configs: Collection<RemoteReporting>, event: RemoteReportingEvent): Boolean {
    // Order matters: the first configuration returning a non-null action decides.
    val action = configs.firstNotNullOfOrNull {
        it.action(event)
    }

    // Only an explicit Disable rejects; an empty list or no matching rule accepts.
    return action?.let { it is RemoteReporting.Action.Enable } ?: true
}

/**
 * Which events of [service] (every service when null) go to remote error reporting. The first rule
 * whose matcher fits the event decides, its nested rules first; with no fitting rule
 * [defaultAction] decides, and null leaves the decision to the next configuration.
 */
@Serializable
public data class RemoteReporting(
    @SerialName("service") @SerializedName("service") val service: String? = null,
    @SerialName("action") @SerializedName("action") @JsonAdapter(ActionDeserializer::class)
    @Serializable(with = ActionSerializer::class) val defaultAction: Action? = null,
    @SerialName("filter_rules") @SerializedName("filter_rules") @JsonAdapter(RuleDeserializer::class)
    @Serializable(with = RulesSerializer::class) val filterRules: List<Rule> = emptyList(),
) {
    sealed class Action {
        object Enable : Action()
        object Disable : Action()
    }

    data class Rule(val action: Action, val matcher: Matcher, val filterRules: List<Rule>)

    sealed class Matcher {
        object All : Matcher()
        object None : Matcher()
        data class ContextKey(val key: String) : Matcher()
        data class ContextKeyValue(val key: String, val value: String) : Matcher()
        data class MessagePrefix(val prefix: String) : Matcher()

        fun matches(event: RemoteReportingEvent): Boolean = when (this) {
            All -> true
            None -> false
            is ContextKey -> (event.context as? Map<*, *>)?.containsKey(key) == true
            is ContextKeyValue -> (event.context as? Map<*, *>)?.get(key)?.toString() == value
            is MessagePrefix -> event.message.startsWith(prefix)
        }
    }

    fun action(event: RemoteReportingEvent): Action? {
        if (service != null && service != event.service) return null
        return decide(filterRules, event) ?: defaultAction
    }

    private fun decide(rules: List<Rule>, event: RemoteReportingEvent): Action? =
        rules.firstOrNull { it.matcher.matches(event) }?.let { decide(it.filterRules, event) ?: it.action }

    /** Gson reads the top-level action as ActionSerializer does for kotlinx. */
    internal class ActionDeserializer : JsonDeserializer<Action> {
        override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): Action =
            when (val action = json.asString) {
                "enable" -> Action.Enable
                "disable" -> Action.Disable
                else -> error("Unknown action: $action")
            }
    }

    /** kotlinx reads the rules through the Gson RuleDeserializer, so both readers agree. */
    internal object RulesSerializer : KSerializer<List<Rule>> {
        override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor("RemoteReportingRules", PrimitiveKind.STRING)
        private val rulesType = object : TypeToken<List<Rule>>() {}.type

        override fun deserialize(decoder: Decoder): List<Rule> {
            val json = (decoder as JsonDecoder).decodeJsonElement().toString()
            return GsonBuilder().registerTypeAdapter(rulesType, RuleDeserializer()).create().fromJson(json, rulesType)
        }

        override fun serialize(encoder: Encoder, value: List<Rule>) = throw NotImplementedError("Serialization is not supported")
    }
}
