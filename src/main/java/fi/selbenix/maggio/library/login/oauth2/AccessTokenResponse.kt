/*
 * Holds a token endpoint response parsed by Gson, with each field mapped to its snake_case JSON
 * key. The ID and refresh tokens may be absent.
 */
package fi.selbenix.maggio.library.login.oauth2

import com.google.gson.annotations.SerializedName

public data class AccessTokenResponse(
    @SerializedName("access_token")
    val accessToken: OAuth2Token<OAuth2TokenType.Access>,
    @SerializedName("expires_in")
    val expiresIn: Int,
    @SerializedName("id_token")
    val idToken: OAuth2Token<OAuth2TokenType.Id>?,
    @SerializedName("refresh_token")
    val refreshToken: OAuth2Token<OAuth2TokenType.Refresh>?,
)
