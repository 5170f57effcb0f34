package fi.selbenix.common.interfaces

fun interface Clock {
    /** Milliseconds since the epoch. */
    fun currentTimeMillis(): Long
}
