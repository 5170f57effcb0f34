/*
 * Persists a key string and an IV string for each issue in an encrypted preferences file, as two
 * entries named issueId.key and issueId.iv. Instances are created through the companion invoke,
 * which builds an AES256-GCM master key and opens the encrypted file, so callers write
 * TarKeyStore(context). get, put and remove all work on the same pair of entry names.
 */
package fi.selbenix.editions.reader

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import fi.selbenix.common.extensions.editAndApply

/**
 * Stores the initialization vector and symmetric key of an issue.
 *
 * Provides permanent storage via [EncryptedSharedPreferences]
 *
 * Note that this current implementation uses a single [MasterKey] for encryption.
 */
internal class TarKeyStore private constructor(val prefs: SharedPreferences) {
    companion object {
        /**
         * Opens the same "tar_key_storage" file on every call, so separate instances share the
         * stored values.
         */
        operator fun invoke(context: Context): TarKeyStore {
            val masterKey = MasterKey.Builder(context)
                .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                .build()

            val prefs = EncryptedSharedPreferences.create(
                context,
                "tar_key_storage",
                masterKey,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            )

            return TarKeyStore(prefs)
        }
    }

    private fun iv(issueId: String) = "$issueId.iv"
    private fun key(issueId: String) = "$issueId.key"

    data class Values(val key: String, val iv: String)

    /**
     * Returns null unless both entries exist; the early return inside the argument list skips
     * building Values if either lookup misses.
     */
    fun get(issueId: String): Values? {
        return Values(
            key = prefs.getString(key(issueId), null) ?: return null,
            iv = prefs.getString(iv(issueId), null) ?: return null,
        )
    }

    fun put(issueId: String, key: String, iv: String) {
        // Both entries are written in a single editAndApply block, so a later get finds either
        // both of them or neither.
        prefs.editAndApply {
            putString(key(issueId), key)
            putString(iv(issueId), iv)
        }
    }

    fun remove(issueId: String) {
        // Removes the key and the IV together, and removing an issue that has no entries simply
        // changes nothing.
        prefs.editAndApply {
            remove(key(issueId))
            remove(iv(issueId))
        }
    }
}
