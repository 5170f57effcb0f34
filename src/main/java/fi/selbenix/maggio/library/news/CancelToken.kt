/*
 * Flips once to cancelled and then runs and drops its single stored callback, so repeat cancel()
 * calls do nothing; equality and hash come only from a random int picked at construction.
 */
package fi.selbenix.maggio.library.news

import kotlin.random.Random

class CancelToken(
    private val randomValue: Int = Random.nextInt()
) {

    var isCancelled = false
        private set

    private var whenCancelled: (() -> Unit)? = null

    fun cancel() {
        if (!isCancelled) {
            isCancelled = true
            whenCancelled?.invoke()
            whenCancelled = null
        }
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (CancelToken::class.java != other?.javaClass) return false

        other as CancelToken

        if (randomValue != other.randomValue) return false

        return true
    }

    override fun hashCode(): Int {
        return randomValue
    }

    /**
     * Replaces any earlier callback; one registered after cancel() is never run.
     */
    fun whenCancelled(completion: () -> Unit) {
        this.whenCancelled = completion
    }
}
