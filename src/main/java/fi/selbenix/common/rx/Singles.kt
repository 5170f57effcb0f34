package fi.selbenix.common.rx

import fi.selbenix.common.utils.Tuple5
import io.reactivex.Single
import io.reactivex.functions.Function5

object Singles {
    /**
     * A Single that runs [closure] on subscription; the closure calls the first function with the
     * result or the second with an error. Only the first call counts.
     */
    @JvmStatic
    fun <T : Any> fromClosure(closure: (fulfill: (T) -> Unit, reject: (Throwable) -> Unit) -> Unit): Single<T> =
        Single.create { emitter ->
            closure({ emitter.onSuccess(it) }, { emitter.tryOnError(it) })
        }

    /** Succeeds with all five results once every Single has succeeded. */
    @JvmStatic
    fun <A : Any, B : Any, C : Any, D : Any, E : Any> zipToTuple(
        a: Single<A>, b: Single<B>, c: Single<C>, d: Single<D>, e: Single<E>,
    ): Single<Tuple5<A, B, C, D, E>> =
        Single.zip(a, b, c, d, e, Function5 { first, second, third, fourth, fifth -> Tuple5(first, second, third, fourth, fifth) })
}
