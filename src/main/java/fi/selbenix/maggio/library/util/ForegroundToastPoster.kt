/*
 * Shows a toast only while the application lifecycle reports the app is not in the background.
 * Otherwise the message is dropped without notice.
 */
package fi.selbenix.maggio.library.util

import android.content.Context
import android.widget.Toast
import fi.selbenix.common.ApplicationLifecycle

class ForegroundToastPoster(
    private val context: Context,
    private val applicationLifecycle: ApplicationLifecycle
) {
    fun post(text: String, length: Int) {
        if (!applicationLifecycle.appInBackground) {
            Toast.makeText(context, text, length).show()
        }
    }
}
