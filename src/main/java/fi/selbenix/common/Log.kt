/*
 * Filters messages by a settable level number and prints them to the Android log, tagged with the
 * calling class. Every public wrapper passes a depth of 1 to log so that the tag names the
 * wrapper's caller. The LogMessage wrappers check the level before building their text.
 */
package fi.selbenix.common

/**
 * SDK logging on top of android.util.Log. Levels: error 2, warn 3, info 4, debug 5, verbose 6;
 * a message is printed when its level is at most [level]. The tag is the calling class.
 */
object Log {
    /**
     * Lower numbers are more severe, and a message whose number is above this is dropped, so 0
     * silences everything and 6 prints all.
     */
    @JvmField
    var level: Int = 4

    /**
     * Lets callers put off building costly text until the level is known to pass.
     */
    fun interface LogMessage {
        fun message(): String
    }

    @JvmStatic fun error(message: String) = log(2, message, null, 1)
    @JvmStatic fun error(throwable: Throwable) = log(2, throwable.toString(), throwable, 1)
    @JvmStatic fun error(message: String, throwable: Throwable?) = log(2, message, throwable, 1)
    @JvmStatic fun error(message: LogMessage) { if (level >= 2) log(2, message.message(), null, 1) }

    @JvmStatic fun warn(message: String) = log(3, message, null, 1)
    @JvmStatic fun warn(throwable: Throwable) = log(3, throwable.toString(), throwable, 1)
    @JvmStatic fun warn(message: String, throwable: Throwable?) = log(3, message, throwable, 1)
    @JvmStatic fun warn(message: LogMessage) { if (level >= 3) log(3, message.message(), null, 1) }

    @JvmStatic fun info(message: String) = log(4, message, null, 1)
    @JvmStatic fun info(throwable: Throwable) = log(4, throwable.toString(), throwable, 1)
    @JvmStatic fun info(message: String, throwable: Throwable?) = log(4, message, throwable, 1)
    @JvmStatic fun info(message: LogMessage) { if (level >= 4) log(4, message.message(), null, 1) }

    @JvmStatic fun debug(message: String) = log(5, message, null, 1)
    @JvmStatic fun debug(throwable: Throwable) = log(5, throwable.toString(), throwable, 1)
    @JvmStatic fun debug(message: String, throwable: Throwable?) = log(5, message, throwable, 1)
    @JvmStatic fun debug(message: LogMessage) { if (level >= 5) log(5, message.message(), null, 1) }

    @JvmStatic fun verbose(message: String) = log(6, message, null, 1)
    @JvmStatic fun verbose(throwable: Throwable) = log(6, throwable.toString(), throwable, 1)
    @JvmStatic fun verbose(message: String, throwable: Throwable?) = log(6, message, throwable, 1)
    @JvmStatic fun verbose(message: LogMessage) { if (level >= 6) log(6, message.message(), null, 1) }

    /**
     * [depth] is how many frames above the caller of this function the tag is taken from.
     */
    @JvmStatic
    fun log(level: Int, message: String, throwable: Throwable?, depth: Int) {
        // Checked first so that dropped messages skip the stack walk below.
        if (level > this.level) return
        val frames = Throwable().stackTrace
        // Index 0 is log itself, so depth 1 picks index 2, the class that called error or another
        // wrapper; a stack too short for that falls back to its last frame.
        val frame = frames.getOrNull(depth + 1) ?: frames.lastOrNull()
        // Keeps the simple class name without nested or lambda suffixes, so a.b.Foo$Inner becomes
        // Foo.
        val tag = frame?.className?.substringAfterLast('.')?.substringBefore('$') ?: "Richie"
        val text = if (throwable != null) message + '\n' + android.util.Log.getStackTraceString(throwable) else message
        // error 2 -> ERROR 6, ..., verbose 6 -> VERBOSE 2
        android.util.Log.println((8 - level).coerceIn(android.util.Log.VERBOSE, android.util.Log.ERROR), tag, text)
    }
}
