/*
 * Outcome of an entitlements update: optional JWT on success, optional error on failure.
 */
package fi.selbenix.maggio.library.entitlements

sealed class EntitlementsUpdate {
    data class Success(val jwt: String?): EntitlementsUpdate()

    data class Failure(val error: Throwable?): EntitlementsUpdate()
}
