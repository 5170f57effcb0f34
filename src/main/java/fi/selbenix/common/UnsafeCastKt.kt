/*
 * Unchecked casts: T is erased, so a wrong type fails only where the result is used.
 */
@file:JvmName("UnsafeCastKt")

package fi.selbenix.common

fun <T> Any?.safeUncheckedCast(): T? {
    @Suppress("UNCHECKED_CAST")
    return this as T
}

fun <T> Any.unsafeCast(): T {
    @Suppress("UNCHECKED_CAST")
    return this as T
}
