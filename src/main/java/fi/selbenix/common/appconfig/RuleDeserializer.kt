/*
 * Turns a JSON array of rule objects into RemoteReporting.Rule trees, used by Gson directly and by
 * kotlinx through RulesSerializer. Each object yields its action, one matcher and, optionally,
 * child rules read recursively from its own filter_rules array.
 */
package fi.selbenix.common.appconfig

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import java.lang.reflect.Type
import java.util.Locale

internal class RuleDeserializer : JsonDeserializer<List<RemoteReporting.Rule>> {

    override fun deserialize(
        json: JsonElement,
        typeOfT: Type,
        context: JsonDeserializationContext
    ): List<RemoteReporting.Rule> {
        return filterRules(json)
    }

    private fun matcher(item: JsonObject): RemoteReporting.Matcher {
        // Keys are checked in a fixed order, so an object with both "context_key" and
        // "message_has_prefix" becomes a context matcher, and "all": false falls through to the
        // later keys.
        return if (item.has("all") && item["all"].asBoolean) {
            RemoteReporting.Matcher.All
        } else if (item.has("context_key")) {
            val contextKey = item["context_key"].asString
            if (item.has("context_value")) {
                val value = item["context_value"].asString
                RemoteReporting.Matcher.ContextKeyValue(contextKey, value)
            } else {
                RemoteReporting.Matcher.ContextKey(contextKey)
            }
        } else if (item.has("message_has_prefix")) {
            val prefix = item["message_has_prefix"].asString
            RemoteReporting.Matcher.MessagePrefix(prefix)
        } else {
            // With no recognised key the rule gets None, which never fits, so decide always skips
            // it.
            RemoteReporting.Matcher.None
        }
    }

    private fun action(item: JsonObject): RemoteReporting.Action {
        // The name is lowercased first, so "Enable" is accepted here although the top-level
        // ActionDeserializer rejects it; a missing "action" key throws.
        return when (item["action"].asString.lowercase(Locale.ROOT)) {
            "enable" -> RemoteReporting.Action.Enable
            "disable" -> RemoteReporting.Action.Disable
            else -> error("Unknown action: ${item["action"]}")
        }
    }

    private fun filterRules(json: JsonElement): List<RemoteReporting.Rule> {
        // Every element must be a JSON object, or asJsonObject throws and the whole list fails.
        return json.asJsonArray.map { it.asJsonObject }.map { item ->
            val action = action(item)
            val matcher = matcher(item)
            // Nested rules are parsed recursively from the "filter_rules" array
            val nestedRules = if (item.has("filter_rules") && item["filter_rules"].isJsonArray) {
                filterRules(item["filter_rules"].asJsonArray)
            } else {
                // A filter_rules value that is not an array is treated as absent, giving a leaf
                // rule.
                emptyList()
            }
            RemoteReporting.Rule(action = action, matcher = matcher, filterRules = nestedRules)
        }
    }
}
