package fi.selbenix.maggio.library.n3k

import java.util.Locale

/**
 * App state the standard functions read.
 */
interface FunctionEnvironment {
    val locale: Locale
    val isSignedIn: Boolean
}
