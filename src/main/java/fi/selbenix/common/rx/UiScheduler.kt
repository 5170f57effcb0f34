package fi.selbenix.common.rx

import android.os.Handler
import android.os.Looper
import io.reactivex.Scheduler
import io.reactivex.schedulers.Schedulers

/** Runs Rx work on the main thread; work is always posted to the main looper, never run inline. */
object UiScheduler {
    private val handler = Handler(Looper.getMainLooper())

    val scheduler: Scheduler = Schedulers.from { runnable -> handler.post(runnable) }
}
