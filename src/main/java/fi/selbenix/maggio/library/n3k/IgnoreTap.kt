package fi.selbenix.maggio.library.n3k

/**
 * A tap target that makes the tap unhandled, so the taps of the item underneath don't run.
 */
object IgnoreTap
