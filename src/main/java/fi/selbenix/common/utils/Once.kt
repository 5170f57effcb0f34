package fi.selbenix.common.utils

/** Runs the first runnable given to [run]; later calls do nothing. */
class Once {
    private var done = false

    @Synchronized
    fun run(runnable: Runnable) {
        if (done) return
        done = true
        runnable.run()
    }
}
