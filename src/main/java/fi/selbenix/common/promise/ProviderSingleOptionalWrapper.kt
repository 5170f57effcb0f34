package fi.selbenix.common.promise

import fi.selbenix.common.Optional
import fi.selbenix.common.rx.UiScheduler
import io.reactivex.Single
import io.reactivex.subjects.BehaviorSubject

/**
 * Holds a value that is provided later and may be provided as null ("there is none"). [single]
 * waits until it has been set, null included; [get] reads it now.
 */
class ProviderSingleOptionalWrapper<T : Any> {
    private val subject = BehaviorSubject.create<Optional<T>>()

    val single: Single<Optional<T>>
        get() = subject.firstOrError()

    val isSet: Boolean
        get() = subject.value != null

    fun get(): T? = subject.value?.value

    /** Calls [callback] on the main thread once the value has been set. */
    fun get(callback: (T?) -> Unit) {
        single.observeOn(UiScheduler.scheduler).subscribe({ callback(it.value) }, { })
    }

    fun set(value: T?) = subject.onNext(Optional(value))

    /** The current value if one was set, otherwise [block]'s result, which is then set. */
    @Synchronized
    fun getOrSet(block: () -> T?): T? {
        subject.value?.let { return it.value }
        return block().also { set(it) }
    }
}
