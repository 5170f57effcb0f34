/*
 * A Cancelable that always reports not canceled, and whose cancel does nothing.
 */
package fi.selbenix.editions.internal

import fi.selbenix.common.interfaces.Cancelable

internal class ErrorCancelable() : Cancelable {
    override val isCanceled: Boolean
        get() = false
    override fun cancel() {
    }
}
