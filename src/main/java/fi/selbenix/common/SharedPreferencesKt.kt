/*
 * Stores dates in SharedPreferences as epoch milliseconds.
 */
@file:JvmName("SharedPreferencesKt")

package fi.selbenix.common

import android.content.SharedPreferences

import java.util.Date

fun SharedPreferences.getDate(key: String): Date? {
    val time = getLong(key, 0)
    // A missing key reads as 0, so it gives null, as does any time at or before the epoch.
    return if (time > 0) Date(time) else null
}

fun SharedPreferences.Editor.putDate(key: String, date: Date): SharedPreferences.Editor {
    return putLong(key, date.time)
}
