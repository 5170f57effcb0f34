package fi.selbenix.common.promise

import fi.selbenix.common.Optional
import io.reactivex.Single
import io.reactivex.subjects.BehaviorSubject
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

/**
 * Holds a value that is provided later. [get] reads it now (null until set), [single] and [value]
 * wait for the first non-null value. A later [set] replaces the value.
 */
class ProviderSingleWrapper<T> {
    private val subject = BehaviorSubject.create<Optional<T>>()

    val single: Single<T & Any>
        get() = subject.filter { it.value != null }.map { it.value!! }.firstOrError()

    fun get(): T? = subject.value?.value

    fun set(value: T) = subject.onNext(Optional(value))

    fun isSet(): Boolean = subject.value != null

    /** The current value, or [block]'s result, which is then set. */
    @Synchronized
    fun getOrSet(block: () -> T): T {
        subject.value?.let {
            @Suppress("UNCHECKED_CAST")
            return it.value as T
        }
        return block().also { set(it) }
    }

    suspend fun value(): T & Any = single.await()
}

internal suspend fun <T : Any> Single<T>.await(): T = suspendCancellableCoroutine { continuation ->
    val disposable = subscribe({ continuation.resume(it) }, { continuation.resumeWithException(it) })
    continuation.invokeOnCancellation { disposable.dispose() }
}
