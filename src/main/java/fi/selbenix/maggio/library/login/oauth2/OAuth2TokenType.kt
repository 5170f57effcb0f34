/*
 * Type tags that separate access, id and refresh tokens at compile time.
 */
package fi.selbenix.maggio.library.login.oauth2

sealed interface OAuth2TokenType {
    data object Access : OAuth2TokenType
    data object Id : OAuth2TokenType
    data object Refresh : OAuth2TokenType
}
