/*
 * Pairs a generated verifier value with a challenge derived from it.
 */
package fi.selbenix.maggio.library.login.oauth2

private data class CodeVerifier(
    val value: String = generateCodeVerifier(),
) {
    val challenge = generateCodeChallenge(value)
}
