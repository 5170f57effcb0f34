package fi.selbenix.common.analytics.http

import fi.selbenix.common.privacypolicy.PrivacyPolicyConsentInterface
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.longOrNull

/**
 * `{"type": "consent", "parameter": p, "value": {"consent_key": k, "if_consent_given": a,
 * "if_consent_not_given": b}}`: p is a while consent for k is given, otherwise b.
 */
class BoundParameterConsent(
    override val parameter: String,
    val consentKey: String,
    ifConsentGiven: JsonElement,
    ifConsentNotGiven: JsonElement,
) : BoundParameter {
    private val valueIfConsentGiven: Any? = ifConsentGiven.toPlainValue()
    private val valueIfConsentNotGiven: Any? = ifConsentNotGiven.toPlainValue()

    override fun value(consent: PrivacyPolicyConsentInterface?): Any? =
        if (consent?.hasPrivacyConsentForKey(consentKey) == true) valueIfConsentGiven else valueIfConsentNotGiven

    companion object {
        /** Reads a Gson config object the same way [BoundParameterSerializer] reads JSON. */
        fun fromConfig(config: com.google.gson.JsonObject): BoundParameter? =
            Json.decodeFromString(BoundParameterSerializer, config.toString())
    }
}

/** JSON as plain values: String, Long, Double, Boolean, null, List and Map. */
internal fun JsonElement.toPlainValue(): Any? = when (this) {
    is JsonNull -> null
    is JsonPrimitive -> if (isString) content else booleanOrNull ?: longOrNull ?: doubleOrNull ?: content
    is JsonArray -> map { it.toPlainValue() }
    is JsonObject -> mapValues { it.value.toPlainValue() }
}
