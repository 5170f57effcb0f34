/*
 * Builds the encrypted preference files behind the token stores and walks a JWT payload along a
 * configured key/index path to find the username claim. walkObject, walkKeyed and walkIndexed call
 * each other, each consuming the head of the path. For example, [Key("user"), Key("name")] on
 * {"user":{"name":"a"}} descends into "user" and returns "a".
 */
package fi.selbenix.maggio.library.login.oauth2

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import fi.selbenix.common.Log
import fi.selbenix.maggio.library.io.model.OAuth2Config
import org.json.JSONArray
import org.json.JSONObject

internal const val KEY_EXPIRATION_TIME = "OAuth2LoginManager.ExpiresIn"

// Tokens expiring within this many milliseconds are refreshed before use.
internal const val EXPIRATION_THRESHOLD = 60_000L

/**
 * Each call builds a master key and opens the file called name. Keys use AES256_SIV, which is
 * deterministic, so the same key name always encrypts to the same value and lookups work; values
 * use AES256_GCM.
 */
internal fun createEncryptedPrefs(context: Context, name: String): SharedPreferences {
    val masterKeyBuilder = MasterKey.Builder(context).apply {
        setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
    }

    val masterKey = masterKeyBuilder.build()

    return EncryptedSharedPreferences.create(
        context,
        name,
        masterKey,
        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
    )
}

/**
 * Only a JSONObject element can be walked further; any other element type makes the cast throw,
 * which getUserName() catches.
 */
private fun walkIndexed(arrayField: JSONArray?, index: Int, path: List<OAuth2Config.UsernamePathElement>): Any? {
    if (arrayField != null) {
        if (arrayField.length() > index) {
            return walkObject(arrayField[index] as JSONObject, path)
        } else {
            Log.warn("Invalid index $index for a ${arrayField.length()} element array")
        }
    } else {
        Log.warn("Trying to access index $index in a non-array value")
    }

    return null
}

private fun walkKeyed(obj: JSONObject, key: String, path: List<OAuth2Config.UsernamePathElement>): Any? {
    if (obj.has(key)) {
        // An array is indexed only when the next path element is an Index; otherwise the array
        // itself is returned and the rest of the path is ignored. A scalar is returned even if
        // path elements remain.
        return when (val value = obj[key]) {
            is JSONObject -> return walkObject(value, path)
            is JSONArray -> when (val next = path.firstOrNull()) {
                is OAuth2Config.UsernamePathElement.Index -> walkIndexed(value, next.index, path.drop(1))
                else -> value
            }
            else -> value
        }
    } else {
        Log.warn("Trying to access key $key in a non-object value")
    }

    return null
}

/**
 * An empty path returns the current object itself.
 */
internal fun walkObject(obj: JSONObject, path: List<OAuth2Config.UsernamePathElement>): Any? {
    if (path.isEmpty()) {
        return obj
    }

    val pathElement = path[0]
    val elementsLeft = path.drop(1)

    val nextValue = when (pathElement) {
        is OAuth2Config.UsernamePathElement.Index -> walkIndexed(null, pathElement.index, elementsLeft)
        is OAuth2Config.UsernamePathElement.Key -> walkKeyed(obj, pathElement.key, elementsLeft)
    }

    return nextValue
}
