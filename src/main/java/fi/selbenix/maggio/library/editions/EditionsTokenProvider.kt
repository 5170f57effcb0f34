package fi.selbenix.maggio.library.editions

import fi.selbenix.common.shared.TokenProvider
import fi.selbenix.maggio.library.entitlements.EntitlementsProvider

/**
 * Edition download tokens from the entitlements JWT. When access was refused the entitlements are
 * refreshed first; without an entitlements service there is no token.
 */
class EditionsTokenProvider(private val entitlements: EntitlementsProvider?) : TokenProvider {
    override val hasToken: Boolean
        get() = entitlements?.jwt != null

    override fun token(
        reason: TokenProvider.RequestReason,
        trigger: TokenProvider.TokenRequestTrigger,
        completion: (String?) -> Unit,
    ) {
        val entitlements = entitlements ?: return completion(null)
        val jwt = entitlements.jwt
        if (reason is TokenProvider.RequestReason.NoToken && jwt != null) {
            return completion(jwt)
        }
        entitlements.refreshEntitlementsIgnoringExpiryWithCallback()
            .subscribe({ completion(entitlements.jwt) }, { completion(entitlements.jwt) })
    }
}
