package fi.selbenix.maggio.library.login.oauth2

import android.content.SharedPreferences

/** Keeps one token of kind [T] in [preferences] (an encrypted preferences file of its own). */
class OAuth2EncryptedAccess<T : OAuth2TokenType>(private val preferences: SharedPreferences) {
    fun read(): OAuth2Token<T>? = preferences.getString(KEY_TOKEN, null)?.let { OAuth2Token(it) }

    fun write(token: OAuth2Token<T>) {
        preferences.edit().putString(KEY_TOKEN, token.raw).apply()
    }

    fun delete() {
        preferences.edit().remove(KEY_TOKEN).apply()
    }

    private companion object {
        const val KEY_TOKEN = "token"
    }
}
