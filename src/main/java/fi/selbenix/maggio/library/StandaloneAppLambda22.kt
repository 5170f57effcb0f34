/*
 * Defers one call until invoke(): classId 0 passes target to
 * StandaloneApp.oauth2LoginManagerLambda, and any other id passes it to
 * SettingsNewsCache.settingsNewsCacheLambda.
 */
package fi.selbenix.maggio.library

import fi.selbenix.maggio.library.login.oauth2.OAuth2LoginManager
import fi.selbenix.maggio.library.news.cache.SettingsNewsCache

/**
 * Runs one of two lambdas, chosen by [classId], on [target].
 */
internal class StandaloneAppLambda22(private val classId: Int, private val target: Any) : () -> Any? {
    override fun invoke(): Any? {
        return when (classId) {
            // A target of the wrong type fails with ClassCastException only when invoked, not at
            // construction.
            0 -> StandaloneApp.oauth2LoginManagerLambda(target as OAuth2LoginManager)
            else -> SettingsNewsCache.settingsNewsCacheLambda(target as SettingsNewsCache)
        }
    }
}
