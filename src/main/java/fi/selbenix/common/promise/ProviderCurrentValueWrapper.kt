package fi.selbenix.common.promise

import fi.selbenix.common.Optional
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.subjects.BehaviorSubject

/** Holds the current value; [observable] gives it and every later one. */
class ProviderCurrentValueWrapper<T : Any> {
    private val subject = BehaviorSubject.create<T>()

    val value: T?
        get() = subject.value

    val observable: Observable<T>
        get() = subject

    fun update(value: T) = subject.onNext(value)
}

/** The first value (current or later) that holds something. */
fun <T : Any> ProviderCurrentValueWrapper<Optional<T>>.nonNullSingle(): Single<T> =
    observable.filter { it.value != null }.map { it.value!! }.firstOrError()
