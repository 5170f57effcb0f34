package fi.selbenix.common.promise

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import fi.selbenix.common.Optional
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.subjects.BehaviorSubject

/**
 * Holds a value that lives as long as the activity (lifecycle owner) that gave it: when that owner
 * is destroyed and no newer value was given, the value is cleared. [single] waits for a value.
 */
class ProviderActivityLifecycleCurrentValueWrapper<T : Any> {
    private val subject = BehaviorSubject.createDefault(Optional<T>(null))
    private var owner: LifecycleOwner? = null

    val value: T?
        get() = subject.value?.value

    /** The current value and every change, each as an [Optional]. */
    val observable: Observable<Optional<T>>
        get() = subject

    val single: Single<T>
        get() = subject.filter { it.value != null }.map { it.value!! }.firstOrError()

    /** Calls [block] now with the current value (null when there is none). */
    fun last(block: (T?) -> Unit) = block(value)

    /** Must be called on the main thread; a null [value] clears the value. */
    fun update(owner: LifecycleOwner, value: T?) {
        synchronized(this) { this.owner = owner }
        subject.onNext(Optional(value))
        owner.lifecycle.addObserver(object : DefaultLifecycleObserver {
            override fun onDestroy(owner: LifecycleOwner) {
                owner.lifecycle.removeObserver(this)
                val isCurrent = synchronized(this@ProviderActivityLifecycleCurrentValueWrapper) {
                    (this@ProviderActivityLifecycleCurrentValueWrapper.owner === owner).also {
                        if (it) this@ProviderActivityLifecycleCurrentValueWrapper.owner = null
                    }
                }
                if (isCurrent) subject.onNext(Optional(null))
            }
        })
    }
}
