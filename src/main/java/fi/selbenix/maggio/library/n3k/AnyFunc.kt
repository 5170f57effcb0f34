package fi.selbenix.maggio.library.n3k

/**
 * A function of the expression language: gets its arguments already evaluated.
 */
fun interface AnyFunc {
    fun run(args: List<Any?>): Any?
}
