/*
 * Helpers that either discard a Disposable explicitly or register it in a container.
 */
package fi.selbenix.common.rx

import io.reactivex.disposables.Disposable
import io.reactivex.internal.disposables.DisposableContainer

fun Disposable.ignoreDisposable() = Unit

fun Disposable.disposeIn(cd: DisposableContainer) {
    cd.add(this)
}
