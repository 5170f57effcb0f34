/*
 * Runs an editor block and then saves it: editAndApply saves in the background with apply, while
 * editAndCommit saves at once with commit and drops its boolean result.
 */
package fi.selbenix.common.extensions

import android.annotation.SuppressLint
import android.content.SharedPreferences

inline fun SharedPreferences.editAndApply(editBlock: SharedPreferences.Editor.() -> Unit) {
    edit().apply(editBlock).apply()
}

@SuppressLint("ApplySharedPref")
inline fun SharedPreferences.editAndCommit(editBlock: SharedPreferences.Editor.() -> Unit) {
    edit().apply(editBlock).commit()
}
