/*
 * Maps the TokenProvider contract onto loginManager: the configured editionsDownloadToken decides
 * whether the access or the id token is checked and returned. hasToken answers directly, while
 * token() fetches inside the block passed to scope.launchWithOuterScope and reports through
 * completion. Both paths log exceptions as warnings and return false or null instead of throwing.
 */
package fi.selbenix.maggio.library.login.oauth2

import fi.selbenix.common.Log
import fi.selbenix.common.coroutines.launchWithOuterScope
import fi.selbenix.common.shared.TokenProvider
import fi.selbenix.maggio.library.io.model.OAuth2Config
import kotlinx.coroutines.CoroutineScope

/**
 * Abstraction which provides access to the OAuth2 access or id token, as selected by
 * [editionsDownloadToken].
 */
internal class OAuth2TokenProvider(
    private val editionsDownloadToken: OAuth2Config.EditionsDownloadToken,
    private val loginManager: OAuth2LoginManager,
    private val scope: CoroutineScope
) : TokenProvider {

    override val hasToken: Boolean
        get() = try {
            // The when has no else branch, so a new EditionsDownloadToken value will not compile
            // until it gets a branch here and in token().
            when (editionsDownloadToken) {
                OAuth2Config.EditionsDownloadToken.ACCESS -> loginManager.hasAccessToken()
                OAuth2Config.EditionsDownloadToken.ID -> loginManager.hasIdToken()
            }
        } catch (e: Exception) {
            // Exceptions from loginManager are reported as no token instead of reaching the
            // caller.
            Log.warn("Error checking existence of $editionsDownloadToken: $e")
            false
        }

    override fun token(
        reason: TokenProvider.RequestReason,
        trigger: TokenProvider.TokenRequestTrigger,
        completion: (String?) -> Unit
    ) {
        scope.launchWithOuterScope {
            try {
                // completion receives whatever loginManager returns. On an exception it receives
                // null, so callers cannot tell a failed fetch from a missing token.
                completion(
                    when (editionsDownloadToken) {
                        OAuth2Config.EditionsDownloadToken.ACCESS -> loginManager.accessToken()
                        OAuth2Config.EditionsDownloadToken.ID -> loginManager.idToken()
                    }
                )
            } catch (e: Exception) {
                Log.warn("Error fetching $editionsDownloadToken: $e")
                completion(null)
            }
        }
    }
}
