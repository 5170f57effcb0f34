/*
 * Holds the three OAuth2 token kinds, and any of them may be null.
 */
package fi.selbenix.maggio.library.login.oauth2

public data class OAuth2Credentials(
    public val accessToken: OAuth2Token<OAuth2TokenType.Access>?,
    public val idToken: OAuth2Token<OAuth2TokenType.Id>?,
    public val refreshToken: OAuth2Token<OAuth2TokenType.Refresh>?,
)
