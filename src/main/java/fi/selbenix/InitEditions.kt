package fi.selbenix

import fi.selbenix.editions.Editions
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine

/**
 * Runs [Editions.initialize] as a suspending call. On failure the factory's init job is cleared,
 * so a later editions() call starts a new attempt.
 */
internal suspend fun initEditions(editions: Editions, factory: SdkFactory): Editions =
    try {
        suspendCoroutine { continuation ->
            editions.initialize { success ->
                if (success) {
                    continuation.resume(editions)
                } else {
                    continuation.resumeWithException(IllegalStateException("Editions initialization failed"))
                }
            }
        }
    } catch (e: Exception) {
        factory.editionsInitJob = null
        throw e
    }
