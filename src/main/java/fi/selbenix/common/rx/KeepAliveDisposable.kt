/*
 * Holds a reference to an object for as long as a subscription lasts: the wrapping observer hands
 * downstream one composite that holds both the upstream disposable and a KeepAliveDisposable over
 * that object.
 */
package fi.selbenix.common.rx

import io.reactivex.Observer
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable

internal data class KeepAliveDisposable(private var keepAlive: Any?) : Disposable {
    override fun dispose() {
        // Releasing the reference is all that disposing does, and it also makes isDisposed report
        // true.
        keepAlive = null
    }

    override fun isDisposed(): Boolean =
        keepAlive == null

    internal data class WrappingObserver<T : Any>(val wrapped: Observer<T>, val keepAlive: Any) : Observer<T> {
        override fun onError(e: Throwable) {
            wrapped.onError(e)
        }
        override fun onComplete() {
            wrapped.onComplete()
        }
        override fun onNext(t: T) {
            wrapped.onNext(t)
        }
        override fun onSubscribe(d: Disposable) {
            val disposable = CompositeDisposable()
            disposable.add(d)
            disposable.add(KeepAliveDisposable(keepAlive))
            wrapped.onSubscribe(disposable)
        }
    }
}
