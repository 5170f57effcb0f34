/*
 * Extension functions that subscribe RxJava sources through Kotlin lambdas, with every callback
 * optional. Each parameter's default is one of the private stub lambdas, and the converters check
 * for those stubs by reference. An unset onNext or onComplete becomes the library's empty consumer
 * or action. An unset onError becomes a shared consumer that passes the error to Log.warn.
 * subscribeNext and subscribeSuccess are shortcuts that supply only the value callback.
 */
package fi.selbenix.common.rx

import fi.selbenix.common.Log
import io.reactivex.Completable
import io.reactivex.Flowable
import io.reactivex.Maybe
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.annotations.BackpressureKind
import io.reactivex.annotations.BackpressureSupport
import io.reactivex.annotations.CheckReturnValue
import io.reactivex.annotations.SchedulerSupport
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import io.reactivex.internal.functions.Functions

/**
 * The stubs are matched by reference in the converters below, so each must stay a single shared
 * instance; a lambda that merely looks the same would be wrapped, not replaced.
 */
private val onNextStub: (Any) -> Unit = { }
private val onErrorStub: (Throwable) -> Unit = { }
private val onCompleteStub: () -> Unit = { }
/**
 * One shared instance; it serves as the error handler whenever a caller leaves onError at its
 * default.
 */
private val loggingErrorConsumer = Consumer<Throwable> { Log.warn(it) }

@CheckReturnValue
@SchedulerSupport(SchedulerSupport.NONE)
fun <T : Any> Observable<T>.subscribeBy(
    onError: (Throwable) -> Unit = onErrorStub,
    onComplete: () -> Unit = onCompleteStub,
    onNext: (T) -> Unit = onNextStub,
): Disposable =
    subscribe(onNext.asConsumer(), onError.asOnErrorConsumer(), onComplete.asOnCompleteAction())

@BackpressureSupport(BackpressureKind.UNBOUNDED_IN)
@CheckReturnValue
@SchedulerSupport(SchedulerSupport.NONE)
fun <T : Any> Flowable<T>.subscribeBy(
    onError: (Throwable) -> Unit = onErrorStub,
    onComplete: () -> Unit = onCompleteStub,
    onNext: (T) -> Unit = onNextStub,
): Disposable =
    subscribe(onNext.asConsumer(), onError.asOnErrorConsumer(), onComplete.asOnCompleteAction())

/**
 * onSuccess defaults to onNextStub (an (Any) -> Unit accepted as (T) -> Unit), so asConsumer still
 * recognises it as unset.
 */
@SchedulerSupport(SchedulerSupport.NONE)
fun <T : Any> Single<T>.subscribeBy(
    onError: (Throwable) -> Unit = onErrorStub,
    onSuccess: (T) -> Unit = onNextStub,
): Disposable =
    subscribe(onSuccess.asConsumer(), onError.asOnErrorConsumer())

@CheckReturnValue
@SchedulerSupport(SchedulerSupport.NONE)
fun <T : Any> Maybe<T>.subscribeBy(
    onError: (Throwable) -> Unit = onErrorStub,
    onComplete: () -> Unit = onCompleteStub,
    onSuccess: (T) -> Unit = onNextStub,
): Disposable =
    subscribe(onSuccess.asConsumer(), onError.asOnErrorConsumer(), onComplete.asOnCompleteAction())

@CheckReturnValue
@SchedulerSupport(SchedulerSupport.NONE)
fun Completable.subscribeBy(
    onError: (Throwable) -> Unit = onErrorStub,
    onComplete: () -> Unit = onCompleteStub,
): Disposable = when {
    // These two branches install the logging error consumer, so errors from a Completable subscribed
    // this way are passed to Log.warn.
    onError == onErrorStub && onComplete == onCompleteStub -> subscribe(Functions.EMPTY_ACTION, loggingErrorConsumer)
    // Only onComplete was supplied here, so it gets wrapped while errors still go to the logging
    // consumer.
    onError == onErrorStub -> subscribe(onComplete.asOnCompleteAction(), loggingErrorConsumer)
    else -> subscribe(onComplete.asOnCompleteAction(), onError.asOnErrorConsumer())
}

/**
 * For example, subscribeBy(onError = { … }) leaves onNext as the stub, which maps to
 * Functions.emptyConsumer(). Any other lambda is wrapped in a Consumer that calls it.
 */
private fun <T : Any> ((T) -> Unit).asConsumer(): Consumer<in T> =
    if (this === onNextStub) Functions.emptyConsumer() else Consumer { this.invoke(it) }

private fun (() -> Unit).asOnCompleteAction(): Action =
    if (this === onCompleteStub) Functions.EMPTY_ACTION else Action { this.invoke() }

/**
 * Because an unset onError maps to loggingErrorConsumer, every subscribeBy call installs some
 * error handler.
 */
private fun ((Throwable) -> Unit).asOnErrorConsumer(): Consumer<in Throwable> =
    if (this === onErrorStub) loggingErrorConsumer else Consumer { this.invoke(it) }

@CheckReturnValue
@SchedulerSupport("none")
fun <T : Any> Observable<T>.subscribeNext(onNext: (T) -> Unit): Disposable =
    subscribeBy(onNext = onNext)

@CheckReturnValue
@SchedulerSupport("none")
fun <T : Any> Single<T>.subscribeSuccess(onSuccess: (T) -> Unit): Disposable =
    subscribeBy(onSuccess = onSuccess)
