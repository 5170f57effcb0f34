/*
 * Turns an OAuth2 JSON configuration object into a typed, immutable OAuth2Config, or into null
 * when a required part is missing or invalid. The companion parse reads the flow first, then the
 * required URLs, client id and scope, then the optional sections, each with its own default. It
 * calls UsernamePathElement.parse for the username path. Small wrapper types hold the raw strings
 * and URLs, so ids, scopes, secrets and endpoints of different kinds cannot be passed in place of
 * one another. Most parse failures are reported through Log.warn; an unknown flow type returns
 * null without a log.
 */
package fi.selbenix.maggio.library.io.model

import fi.selbenix.common.Log
import fi.selbenix.common.extensions.optStringOrNull
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject

/**
 * Result of a successful parse. usernameSource pairs the token the username is read from with the
 * path inside that token, and is null when the username section is absent or invalid.
 */
data class OAuth2Config(
    val authorizationUrl: AuthUrl.Authorization,
    val revocationUrl: AuthUrl.Revocation?,
    val tokenUrl: AuthUrl.Token,
    val clientId: ClientId,
    val editionsDownloadToken: EditionsDownloadToken,
    val flow: Flow,
    val scope: Scope,
    val shouldUseNonce: Boolean,
    val usernameSource: Pair<UsernameToken, List<UsernamePathElement>>?,
    val extraParameters: Map<ExtraParameterName, ExtraParameterValue>,
    val consentExtraParameters: ConsentExtraParameters,
    val oldAuthenticationAlert: OldAuthenticationAlert?
) {
    /**
     * Each subtype marks an endpoint's role, so a token URL can't be passed where an authorization
     * URL is expected even though both hold a plain URL.
     */
    interface AuthUrl {
        val url: URL

        data class Authorization(override val url: URL) : AuthUrl
        data class Token(override val url: URL) : AuthUrl
        data class Revocation(override val url: URL) : AuthUrl
    }

    data class ClientId(val value: String)

    data class Scope(val value: String)

    /**
     * value is the JSON spelling matched in parse; ACCESS is used when the key is absent.
     */
    enum class EditionsDownloadToken(val value: String) {
        ACCESS(value = "access"),
        ID(value = "id")
    }

    data class OldAuthenticationAlert(
        val closeButtonTitle: String?,
        val logInButtonTitle: String?,
        val message: String?,
        val title: String?
    )

    /**
     * Pkce carries no data, while AuthorizationCode needs a client secret, so parse rejects that
     * flow when the secret is missing.
     */
    sealed class Flow {
        data object Pkce : Flow()
        data class AuthorizationCode(
            val authorizationCodeFlow: AuthorizationCodeFlow
        ) : Flow()
    }

    data class ClientSecret(val value: String)

    data class AuthorizationCodeFlow(
        val clientSecret: ClientSecret
    )

    /**
     * Chooses which token the username is read from; matched against the "token" string of the
     * username section.
     */
    enum class UsernameToken(val value: String) {
        ACCESS(value = "access"),
        ID(value = "id")
    }

    /**
     * One step of a path into a token: Key selects an object member and Index selects an array
     * position.
     */
    sealed class UsernamePathElement {
        data class Key(val key: String) : UsernamePathElement()
        data class Index(val index: Int) : UsernamePathElement()

        companion object {
            /**
             * Builds the path in order, so ["user", 0, "name"] becomes Key("user"), Index(0),
             * Key("name"). An empty array gives an empty list, not null.
             */
            fun parse(rawPath: JSONArray): List<UsernamePathElement>? {
                val result = mutableListOf<UsernamePathElement>()

                val length = rawPath.length()
                for (index in 0 until length) {
                    val element = rawPath[index]
                    result += when (element) {
                        is String -> Key(key = element)
                        is Int -> Index(index = element)
                        else -> {
                            Log.warn { "Invalid path element: $element" }
                            return null
                        }
                    }
                }

                return result
            }
        }
    }

    data class ExtraParameterName(val value: String)

    data class ExtraParameterValue(val value: String)

    data class ConsentExtraParameters(
        val keyParameters: Map<String, ConsentKeyExtraParameters>
    )

    data class ConsentKeyExtraParameters(
        val hasConsent: Map<String, String>,
        val noConsent: Map<String, String>
    )

    companion object {
        /**
         * Returns null when flow, flow type, authorization URL, client id, scope or token URL is
         * missing, when the flow type is unknown, or when an editions download token is present
         * but unrecognized. A malformed URL string makes the URL constructor throw
         * MalformedURLException instead of returning null.
         */
        fun parse(json: JSONObject): OAuth2Config? {
            val flowJson = json.optJSONObject("flow")
                ?: run { Log.warn { "Flow missing" }; return null }
            val flowType = flowJson.optStringOrNull("type")
                ?: run { Log.warn { flowTypeMissing(flowObject = flowJson) }; return null }
            // Only "pkce" and "authorization_code" are accepted.
            val flow: Flow = if (flowType.equals("pkce")) {
                Flow.Pkce
            } else if (flowType.equals("authorization_code")) {
                val clientSecret = flowJson.optStringOrNull("client_secret")
                    ?: run { Log.warn { "Client secret missing missing: $flowJson" }; return null }
                val authorizationCodeFlow = AuthorizationCodeFlow(
                    clientSecret = ClientSecret(value = clientSecret)
                )
                Flow.AuthorizationCode(authorizationCodeFlow = authorizationCodeFlow)
            } else {
                return null
            }

            val authorizationUrl = json.optStringOrNull("authorization_url")
                ?: run { Log.warn { "Authorization URL missing" }; return null }
            val authorizationUrlAsUrl = URL(authorizationUrl)
            val clientId = json.optStringOrNull("client_id")
                ?: run { Log.warn { "Client id missing" }; return null }
            val scope = json.optStringOrNull("scope")
                ?: run { Log.warn { "Scope missing" }; return null }
            val tokenUrl = json.optStringOrNull("token_url")
                ?: run { Log.warn { "Token URL missing" }; return null }
            val tokenUrlAsUrl = URL(tokenUrl)
            val rawEditionsDownloadToken = json.optStringOrNull("editions_download_token")
            val revocationUrl = json.optStringOrNull("revocation_url")
            // optBoolean yields false when the key is absent or its value can't be read as a
            // boolean.
            val shouldUseNonce = json.optBoolean("should_use_nonce")
            val rawUsername = json.optJSONObject("username")
            val rawExtraParameters = json.optJSONObject("extra_parameters")
            val rawConsentExtraParameters = json.optJSONObject("consent_extra_parameters")
            val rawOldAuthenticationAlert = json.optJSONObject("old_authentication_alert")

            // The return null inside let returns from parse itself, so an unrecognized token
            // rejects the whole config. An absent key falls back to ACCESS.
            val editionsDownloadToken = rawEditionsDownloadToken?.let { token ->
                EditionsDownloadToken.entries.find { it.value == token }
                    ?: run { Log.warn { "Invalid Editions download token: $token" }; return null }
            } ?: EditionsDownloadToken.ACCESS

            // Optional, but a revocation URL that is present and malformed also throws from URL.
            val revocationAuthUrl = revocationUrl?.let { url ->
                AuthUrl.Revocation(url = URL(url))
            }

            // Unlike the editions token, an invalid username section only leaves usernameSource
            // null, because return@let exits the lambda rather than parse. An unknown token string
            // becomes null through find.
            val usernameSource = rawUsername?.let { rawUsername ->
                val token = rawUsername.optStringOrNull("token")?.let { token ->
                    UsernameToken.entries.find { it.value == token }
                }
                val path = rawUsername.optJSONArray("path")
                    ?.let { path -> UsernamePathElement.parse(path) }
                if (token == null || path == null) {
                    Log.warn { "Failed to parse oauth2.username: must contain token (string) and path (array of strings/ints)" }
                    return@let null
                }

                token to path
            }

            // Only entries shaped like {"type": "fixed", "value": "..."} are kept; for example
            // {"prompt": {"type": "fixed", "value": "login"}} yields prompt → login. Non-object
            // entries and entries missing a type or a value are skipped without a log; entries
            // with other types are logged and skipped.
            val extraParameters = rawExtraParameters?.let {
                val result = mutableMapOf<ExtraParameterName, ExtraParameterValue>()

                val keys = rawExtraParameters.keys()
                for (key in keys) {
                    val parameterValue = rawExtraParameters.optJSONObject(key) ?: continue
                    val parameterType = parameterValue.optStringOrNull("type") ?: continue
                    if (parameterType.equals("fixed")) {
                        val fixedValue = parameterValue.optStringOrNull("value") ?: continue
                        result[ExtraParameterName(value = key)] = ExtraParameterValue(value = fixedValue)
                    } else {
                        Log.warn { "Unknown type: $parameterType" }
                    }
                }

                result.toMap()
            } ?: emptyMap()

            // Each key maps to two parameter sets chosen by consent: the "true" object fills
            // hasConsent and the "false" object fills noConsent. Either one, when absent, becomes
            // an empty map. Entries that aren't objects are skipped.
            val consentExtraParameters = rawConsentExtraParameters?.let {
                val keyToConsentExtraParameters = mutableMapOf<String, ConsentKeyExtraParameters>()

                val keys = rawConsentExtraParameters.keys()
                for (key in keys) {
                    val value = rawConsentExtraParameters.optJSONObject(key) ?: continue
                    val hasConsent = value.optJSONObject("true")?.let {
                        val extraParameters = mutableMapOf<String, String>()

                        val extraParameterKeys = it.keys()
                        for (extraParameterKey in extraParameterKeys) {
                            // optString turns non-string values into text, so a number 1 is stored
                            // as "1".
                            extraParameters[extraParameterKey] = it.optString(extraParameterKey)
                        }

                        extraParameters.toMap()
                    } ?: emptyMap()
                    val noConsent = value.optJSONObject("false")?.let {
                        val extraParameters = mutableMapOf<String, String>()

                        val extraParameterKeys = it.keys()
                        for (extraParameterKey in extraParameterKeys) {
                            extraParameters[extraParameterKey] = it.optString(extraParameterKey)
                        }

                        extraParameters.toMap()
                    } ?: emptyMap()
                    keyToConsentExtraParameters[key] = ConsentKeyExtraParameters(
                        hasConsent = hasConsent, noConsent = noConsent
                    )
                }

                keyToConsentExtraParameters.toMap()
            } ?: emptyMap()

            // All four titles are optional, so an empty object still produces an alert whose
            // fields are all null.
            val oldAuthenticationAlert = rawOldAuthenticationAlert?.let {
                OldAuthenticationAlert(
                    closeButtonTitle = rawOldAuthenticationAlert.optStringOrNull("close_title"),
                    logInButtonTitle = rawOldAuthenticationAlert.optStringOrNull("log_in_title"),
                    message = rawOldAuthenticationAlert.optStringOrNull("message"),
                    title = rawOldAuthenticationAlert.optStringOrNull("title")
                )
            }

            // Absent optional sections reach this point as empty maps or null, so they never fail
            // the parse.
            return OAuth2Config(
                authorizationUrl = AuthUrl.Authorization(url = authorizationUrlAsUrl),
                clientId = ClientId(value = clientId),
                editionsDownloadToken = editionsDownloadToken,
                flow = flow,
                scope = Scope(value = scope),
                tokenUrl = AuthUrl.Token(url = tokenUrlAsUrl),
                revocationUrl = revocationAuthUrl,
                shouldUseNonce = shouldUseNonce,
                usernameSource = usernameSource,
                extraParameters = extraParameters,
                consentExtraParameters = ConsentExtraParameters(keyParameters = consentExtraParameters),
                oldAuthenticationAlert = oldAuthenticationAlert
            )
        }

        private fun flowTypeMissing(flowObject: JSONObject) = "Flow type missing: $flowObject"
    }
}
