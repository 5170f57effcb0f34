package fi.selbenix.common.rx

import android.annotation.SuppressLint
import fi.selbenix.common.Log
import io.reactivex.Single
import io.reactivex.SingleEmitter
import io.reactivex.subjects.SingleSubject
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

fun <T> SingleSubject<T>.isCompleted(): Boolean {
    return hasValue() || hasThrowable()
}

/**
 * Each of these subscribes separately, so a cold source runs once per call; the returned Single is
 * the unchanged receiver.
 */
@SuppressLint("CheckResult")
fun <T> Single<T>.always(body: (T?, Throwable?) -> Unit): Single<T> {
    subscribe(body)
    return this
}

@SuppressLint("CheckResult")
fun <T> Single<T>.success(body: (T) -> Unit): Single<T> {
    // The body runs only for a non-null success value; errors are ignored.
    subscribe({ item: T, _ -> item?.let(body) })
    return this
}

@SuppressLint("CheckResult")
fun <T> Single<T>.error(body: (Throwable) -> Unit): Single<T> {
    subscribe({ _, error: Throwable? -> error?.let(body) })
    return this
}

suspend fun <T : Any> Single<T>.valueOrThrow(): T = suspendCancellableCoroutine { cont ->
    val subscription = subscribe(cont::resume, cont::resumeWithException)
    // Disposing on cancellation stops the upstream work when the coroutine is cancelled.
    cont.invokeOnCancellation {
        subscription.dispose()
    }
}

suspend fun <T : Any> Single<T>.valueOrNull(): T? = try {
    valueOrThrow()
} catch(t: Throwable) {
    Log.warn(t)
    null
}

suspend fun <T : Any> Single<T>.valueResult(): Result<T?> = suspendCancellableCoroutine { cont ->
    val subscription = subscribe({
        cont.resume(Result.success(it))
    }, {
        // Errors resume as a failed Result rather than throwing.
        cont.resume(Result.failure(it))
    })
    cont.invokeOnCancellation {
        subscription.dispose()
    }
}

fun <T : Any> SingleEmitter<T>.onSuccessIfNotDisposed(value: T) {
    // Skips delivery once the subscriber has disposed.
    if (!isDisposed) { onSuccess(value) }
}

fun <T> SingleEmitter<T>.onErrorIfNotDisposed(error: Throwable) {
    if (!isDisposed) { onError(error) }
}

// ------------------------------------------------------------------------------ //

/**
 * Returns a cold single which will on subscribe launch a coroutine in [scope] running [block].
 *
 * Is canceled when the subscriber is unsubscribed.
 *
 * On multiple subscriptions a new coroutine is launched regardless if a previous
 * subscription was active or not.
 */
fun <T> coroutineSingle(
    scope: CoroutineScope,
    block: suspend CoroutineScope.(SingleEmitter<T>) -> Unit
): Single<T> = Single.defer<T> {
    var singleJob: Job? = null

    // The job is created on subscribe and the reference is dropped once the single terminates.
    // When the subscription is disposed the job is canceled.
    Single
        .create<T> { emitter ->
            singleJob = scope.launch {
                try {
                    block(emitter)
                } catch (e: Throwable) {
                    // Exceptions from block become the Single's error unless it is already
                    // disposed.
                    emitter.onErrorIfNotDisposed(e)
                }
            }
        }
        .doOnDispose {
            singleJob?.cancel()
        }
        .doFinally {
            singleJob = null
        }
}
