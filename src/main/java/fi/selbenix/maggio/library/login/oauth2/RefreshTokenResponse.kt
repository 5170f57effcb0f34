/*
 * Gson model of a refresh reply. Every field is nullable because any JSON key may be missing, and
 * each token is typed by its OAuth2TokenType.
 */
package fi.selbenix.maggio.library.login.oauth2

import com.google.gson.annotations.SerializedName

internal data class RefreshTokenResponse(
    @SerializedName("access_token") val accessToken: OAuth2Token<OAuth2TokenType.Access>?,
    @SerializedName("expires_in") val expiresIn: Int?,
    @SerializedName("id_token") val idToken: OAuth2Token<OAuth2TokenType.Id>?,
    @SerializedName("refresh_token") val refreshToken: OAuth2Token<OAuth2TokenType.Refresh>?
)
