package fi.selbenix.maggio.library.paywall

import fi.selbenix.common.utils.AndroidVersionUtils

/**
 * [ScheduledRunner] that posts to the current looper's handler.
 */
internal class HandlerRunner : ScheduledRunner {
    /**
     * Delay is in milliseconds, and the function is posted rather than run immediately.
     */
    override fun schedule(delay: Long, function: () -> Unit) {
        AndroidVersionUtils.currentLooperHandler().postDelayed(
            { function() }, delay,
        )
    }
}
