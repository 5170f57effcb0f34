package fi.selbenix.common

import fi.selbenix.common.shared.TokenProvider

/**
 * Wraps a replaceable [TokenProvider] and delivers token completions on the UI thread.
 */
internal class UpdatableUiTokenProvider(var tokenProvider: TokenProvider) : TokenProvider {
    override val hasToken: Boolean
        get() = tokenProvider.hasToken

    override fun token(
        reason: TokenProvider.RequestReason,
        trigger: TokenProvider.TokenRequestTrigger,
        completion: (String?) -> Unit
    ) {
        // The provider is read on each call, so replacing it affects only later requests.
        // Completion always runs on the UI thread.
        tokenProvider.token(reason, trigger) { UiThreadExecutor.execute { completion(it) } }
    }
}
