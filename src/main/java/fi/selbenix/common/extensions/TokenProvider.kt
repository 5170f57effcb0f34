/*
 * Wraps the callback-based token request in an RxJava Single that emits the token inside Optional
 * and subscribes on the UI executor.
 */
package fi.selbenix.common.extensions

import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.Optional
import fi.selbenix.common.shared.TokenProvider
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers

fun TokenProvider.token(
    reason: TokenProvider.RequestReason,
    trigger: TokenProvider.TokenRequestTrigger
): Single<Optional<String?>> {
    return Single.create<Optional<String?>> { emitter ->
        this@token.token(reason, trigger) {
            // Only the first onSuccess reaches the subscriber, so later callbacks are ignored.
            emitter.onSuccess(Optional(it))
        }
    }.subscribeOn(
        Schedulers.from(
            ExecutorPool.uiExecutor
        )
    )
}
