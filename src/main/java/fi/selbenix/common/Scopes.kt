package fi.selbenix.common

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/** Process-wide scopes; a failing child does not cancel the others. */
object Scopes {
    /** Runs on the main thread. */
    val main: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
}
