/*
 * Each instance serves one sign-in attempt. The state, code verifier and redirect deferred are
 * made at construction. login suspends on that deferred until handleRedirect is called from
 * elsewhere with the redirect URI. The code exchange and refresh both go through postToTokenUrl,
 * which form-encodes the request and adds client credentials chosen by the flow type.
 */
package fi.selbenix.maggio.library.login.oauth2

import android.content.Context
import android.content.Intent
import android.net.Uri

import com.google.gson.Gson

import fi.selbenix.common.coroutines.UrlAsyncFactory
import fi.selbenix.common.privacypolicy.PrivacyPolicyConsentInterface
import fi.selbenix.common.rx.UrlDownloadRequest
import fi.selbenix.common.urldownload.ContentType
import fi.selbenix.common.urldownload.URLDownload
import fi.selbenix.maggio.library.io.model.OAuth2Config

import java.net.URL
import java.net.URLEncoder
import java.util.UUID

import kotlinx.coroutines.CompletableDeferred

/**
 * One OAuth2 sign-in (authorization code flow, with PKCE when the config says so): [login] opens
 * the authorization page in the browser and waits until the app gets the redirect to
 * "<scheme>://oauth2" ([handleRedirect]), then exchanges the code for tokens at the token URL.
 */
class OAuth2LoginSession(
    private val config: OAuth2Config,
    scheme: String,
    private val urlFactory: UrlAsyncFactory,
    private val consent: PrivacyPolicyConsentInterface?,
) {
    /**
     * The same redirect URI goes in the authorization request and in the code exchange, since the
     * token endpoint compares them.
     */
    private val redirectUri = "$scheme://oauth2"
    /**
     * A random value is made per session and checked against the redirect, so a redirect from
     * another request is rejected.
     */
    private val state = UUID.randomUUID().toString()
    /**
     * The verifier is created for every session but sent only in the PKCE exchange.
     */
    private val codeVerifier = generateCodeVerifier()
    /**
     * A CompletableDeferred completes only once, so only the first redirect given to this session
     * is used.
     */
    private val redirect = CompletableDeferred<Uri>()

    suspend fun login(context: Context): AccessTokenResponse {
        val parameters = mutableMapOf(
            "response_type" to "code",
            "client_id" to config.clientId.value,
            "redirect_uri" to redirectUri,
            "scope" to config.scope.value,
            "state" to state,
        )
        // The server checks the code_verifier sent at exchange against this challenge, using the
        // S256 method.
        if (config.flow is OAuth2Config.Flow.Pkce) {
            parameters["code_challenge"] = generateCodeChallenge(codeVerifier)
            parameters["code_challenge_method"] = "S256"
        }
        if (config.shouldUseNonce) {
            // A new random nonce is sent with each login.
            parameters["nonce"] = UUID.randomUUID().toString()
        }
        // Extra parameters are put after the standard ones and replace any with the same name. For
        // example, a configured "scope" replaces config.scope.
        config.extraParameters.forEach { (name, value) -> parameters[name.value] = value.value }
        // Consent parameters come last. A missing consent interface counts as no consent, so the
        // noConsent set is used.
        config.consentExtraParameters.keyParameters.forEach { (key, keyParameters) ->
            val hasConsent = consent?.hasPrivacyConsentForKey(key) == true
            parameters.putAll(if (hasConsent) keyParameters.hasConsent else keyParameters.noConsent)
        }
        val authorizationUri = Uri.parse(config.authorizationUrl.url.toString()).buildUpon()
            .apply { parameters.forEach { (name, value) -> appendQueryParameter(name, value) } }
            .build()
        // NEW_TASK lets the browser start from a context that is not an activity.
        context.startActivity(Intent(Intent.ACTION_VIEW, authorizationUri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))

        // login suspends here, with no timeout, until handleRedirect completes the deferred.
        val uri = redirect.await()
        // An error in the redirect is reported before the state is checked. A mismatched state or
        // missing code throws as well.
        uri.getQueryParameter("error")?.let { throw IllegalStateException("Authorization failed: $it") }
        check(uri.getQueryParameter("state") == state) { "Authorization state does not match" }
        val code = uri.getQueryParameter("code") ?: throw IllegalStateException("Authorization code missing")

        // PKCE adds the verifier. The client credentials are added later by postToTokenUrl.
        val form = mutableMapOf("grant_type" to "authorization_code", "code" to code, "redirect_uri" to redirectUri)
        if (config.flow is OAuth2Config.Flow.Pkce) {
            form["code_verifier"] = codeVerifier
        }
        return postToTokenUrl(form, AccessTokenResponse::class.java)
    }

    /**
     * A refresh needs no redirect and posts the refresh token straight to the same token URL.
     */
    internal suspend fun refresh(token: OAuth2Token<OAuth2TokenType.Refresh>): RefreshTokenResponse =
        postToTokenUrl(mapOf("grant_type" to "refresh_token", "refresh_token" to token.raw), RefreshTokenResponse::class.java)

    /** Hands the redirect the app received to the waiting [login]. */
    suspend fun handleRedirect(uri: Uri) {
        redirect.complete(uri)
    }

    private suspend fun <T> postToTokenUrl(form: Map<String, String>, type: Class<T>): T {
        // The client credentials are added after the form. Each name and value is URL-encoded, so
        // "a b" becomes "a+b", and pairs are joined with "&".
        val body = (form + clientCredentials()).entries.joinToString("&") { (name, value) ->
            "${URLEncoder.encode(name, "UTF-8")}=${URLEncoder.encode(value, "UTF-8")}"
        }
        val response = urlFactory.makeMemory(
            UrlDownloadRequest(
                url = URL(config.tokenUrl.url.toString()),
                method = URLDownload.RequestMethod.POST,
                headers = mapOf("Accept" to "application/json"),
                contentType = ContentType.FORM,
                bytesToUpload = body.toByteArray(Charsets.UTF_8),
            )
        )
        // Any status other than 200 throws before the body is parsed.
        check(response.statusCode == 200) { "Token request failed: HTTP ${response.statusCode}" }
        // Gson returns null for an empty body, which becomes an exception here.
        return Gson().fromJson(String(response.bytes, Charsets.UTF_8), type)
            ?: throw IllegalStateException("Empty token response")
    }

    /**
     * The authorization code flow sends the client secret in the body. PKCE sends only the client
     * id.
     */
    private fun clientCredentials(): Map<String, String> = when (val flow = config.flow) {
        is OAuth2Config.Flow.AuthorizationCode ->
            mapOf("client_id" to config.clientId.value, "client_secret" to flow.authorizationCodeFlow.clientSecret.value)
        OAuth2Config.Flow.Pkce -> mapOf("client_id" to config.clientId.value)
    }
}
