package fi.selbenix.common.interfaces

/** An operation that can be stopped. */
interface Cancelable {
    val isCanceled: Boolean

    fun cancel()
}
