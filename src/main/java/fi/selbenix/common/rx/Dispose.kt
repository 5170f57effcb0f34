package fi.selbenix.common.rx

import fi.selbenix.rxjava.disposables.Disposable
import fi.selbenix.rxjava.internal.disposables.DisposableContainer

fun Disposable.ignoreDisposable() = Unit

/**
 * The container takes ownership and disposes this along with its other entries.
 */
fun Disposable.disposeIn(cd: DisposableContainer) {
    cd.add(this)
}
