/*
 * Switches debug mode from a signed token. A deep link with host set stores its token parameter
 * without checking it. Later, setDebugModeIfNeeded verifies the EC signature with a built-in key,
 * requires application_id to equal the package name and expiration to lie ahead, then sets the
 * alpha-build and certificate-pinning flags.
 */
package fi.selbenix.maggio.library

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.util.Base64
import fi.selbenix.common.AlphaBuildSettings
import fi.selbenix.common.Log
import io.jsonwebtoken.Claims
import io.jsonwebtoken.Jws
import io.jsonwebtoken.Jwts
import java.security.KeyFactory
import java.security.Security
import java.security.interfaces.ECPublicKey
import java.security.spec.X509EncodedKeySpec
import java.util.Date
import org.spongycastle.jce.provider.BouncyCastleProvider

@SuppressLint("ApplySharedPref")
object DebugMode {

    /**
     * Registers the Spongy Castle provider that ecPubKeyFromString requests by the name SC.
     */
    init {
        Security.addProvider(BouncyCastleProvider())
    }

    private fun decodeJwt(publicKey: String, jwt: String): Jws<Claims>? {
        // Any failure in key parsing or in token parsing and verification is logged and becomes
        // null.
        return try {
            Jwts.parser()
                .verifyWith(ecPubKeyFromString(publicKey))
                .build()
                .parseSignedClaims(jwt)
        } catch (e: Exception) {
            Log.error(e)
            null
        }
    }

    @JvmStatic
    fun didReceiveJwt(preferences: SharedPreferences, intent: Intent): Boolean {
        return saveDebugModeSettingsFromIntent(intent, preferences)
    }

    private fun ecPubKeyFromString(key: String): ECPublicKey {
        val eckeyFact = KeyFactory.getInstance("ECDSA", "SC")
        val decodedBytes = Base64.decode(key, Base64.DEFAULT)
        val x509key = X509EncodedKeySpec(decodedBytes)
        return eckeyFact.generatePublic(x509key) as ECPublicKey
    }

    private fun saveDebugModeSettingsFromIntent(intent: Intent, preferences: SharedPreferences): Boolean {
        // Only URIs with host set and a token query parameter are stored. Anything else returns
        // false and leaves the stored token unchanged.
        val uri = intent.data ?: return false
        val host = uri.host ?: return false
        if (host != "set") {
            return false
        }

        val tokenJwt = uri.getQueryParameter("token") ?: return false
        preferences.edit().putString("DebugMode.jwt", tokenJwt).commit()
        return true
    }

    data class DebugModeSettings(val expirationDate: Date, val debugModeEnabled: Boolean, val applicationId: String) {
        companion object {
            /**
             * A missing or wrongly typed claim makes a cast or constructor check throw, which is
             * logged and yields null.
             */
            fun from(jwt: Jws<Claims>): DebugModeSettings? =
                try {
                    DebugModeSettings(
                        jwt.payload.expiration,
                        jwt.payload["debug_mode"] as Boolean,
                        jwt.payload["application_id"] as String
                    )
                } catch (e: Exception) {
                    Log.error(e)
                    null
                }
        }
    }

    internal fun decodeDebugModeSettings(context: Context, jwt: String?): DebugModeSettings? {
        if (jwt == null) {
            return null
        }

        val publicKey =
            "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAETcbJ+RhP4jfCTYbjifETJ0LrozMy\nMT7DjbiuNP/2CqAPQQCVtd7DW5louXdVFwOVf8pLqNFFxFvgG0DpXusyfA=="
        val result = decodeJwt(publicKey, jwt) ?: return null

        val settings = DebugModeSettings.from(result)
        // A null settings also lands here, since null differs from the package name.
        if (settings?.applicationId != context.packageName) {
            return null
        }

        return settings
    }

    fun setDebugModeIfNeeded(context: Context, preferences: SharedPreferences) {
        val settings = decodeDebugModeSettings(context, preferences.getString("DebugMode.jwt", null))
        // Without valid settings, the flag is false and the expiration is 0, so debug mode ends up
        // off.
        val debugModeEnabled = settings?.debugModeEnabled ?: false
        val expirationTime = settings?.expirationDate?.time ?: 0L

        // For example, a token with debug_mode true whose expiration was an hour ago gives false.
        val debugMode = debugModeEnabled && expirationTime > Date().time
        // Both settings receive the same value, so an invalid or expired token also switches them
        // off.
        AlphaBuildSettings.setAlphaBuild(debugMode)
        UrlDownloadQueueSettingsPrivateApi.setCertificatePinningDisabled(debugMode)
    }
}
