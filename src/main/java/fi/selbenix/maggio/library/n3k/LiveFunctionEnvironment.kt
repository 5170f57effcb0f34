package fi.selbenix.maggio.library.n3k

import fi.selbenix.maggio.library.Provider

import java.util.Locale

// Live function environment, that is, values returned from app state
data class LiveFunctionEnvironment(val userIsSignedInProvider: UserIsSignedInProvider) : FunctionEnvironment {
    override val locale: Locale
        // Read on each call, so a locale change shows up without a new environment.
        get() = Provider.static.localeContext.locale

    override val isSignedIn: Boolean
        get() = userIsSignedInProvider.isSignedIn()
}
