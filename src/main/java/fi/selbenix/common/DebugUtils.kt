package fi.selbenix.common

object DebugUtils {
    /** Logs the current stack, leaving out this call and the [depth] frames above it. */
    @JvmStatic
    fun printStackTrace(depth: Int) {
        val frames = Thread.currentThread().stackTrace.drop(1 + depth)
        Log.error(frames.joinToString("\n") { "    at $it" })
    }
}
