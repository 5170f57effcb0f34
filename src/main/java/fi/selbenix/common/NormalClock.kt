package fi.selbenix.common

import fi.selbenix.common.interfaces.Clock

/** The system's wall clock. */
class NormalClock : Clock {
    override fun currentTimeMillis(): Long = System.currentTimeMillis()
}
