/*
 * Relays completed launch step numbers to subscribers of steps. A PublishSubject drops any step
 * emitted before someone subscribes.
 */
package fi.selbenix.maggio.library

import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

class AppLaunchLogForwarder {
    private val stepPublisher = PublishSubject.create<Int>()
    val steps: Observable<Int> = stepPublisher

    fun onStepCompleted(step: Int) {
        stepPublisher.onNext(step)
    }
}
