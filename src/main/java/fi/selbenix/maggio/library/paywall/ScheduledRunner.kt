package fi.selbenix.maggio.library.paywall

/**
 * The delay's unit is not fixed here; implementations define it.
 */
interface ScheduledRunner {
	/**
	 * Schedules the given function to run after a time
	 * @param delay the delay
	 * @param function the function to schedule
	 */
	fun schedule(delay: Long, function: () -> Unit)
}
