package fi.selbenix.maggio.library

import fi.selbenix.rxjava.Observable
import fi.selbenix.rxjava.subjects.PublishSubject

class AppLaunchLogForwarder {
    /**
     * PublishSubject does not replay, so subscribers only see steps reported after they subscribe.
     */
    private val stepPublisher = PublishSubject.create<Int>()
    val steps: Observable<Int> = stepPublisher

    fun onStepCompleted(step: Int) {
        stepPublisher.onNext(step)
    }
}
