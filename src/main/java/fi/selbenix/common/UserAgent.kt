package fi.selbenix.common

import android.content.Context
import android.os.Build
import fi.selbenix.common.utils.AndroidVersionUtils

object UserAgent {
    /**
     * "<package>/<version name> (Android <release>; <model>) <system http agent>", or null when the
     * package can't be read.
     */
    @JvmStatic
    fun getUserAgent(context: Context): String? {
        val versionName = runCatching { AndroidVersionUtils.packageInfo(context).versionName }.getOrNull() ?: return null
        val systemAgent = System.getProperty("http.agent")?.let { " $it" } ?: ""
        val agent = "${context.packageName}/$versionName (Android ${Build.VERSION.RELEASE}; ${Build.MODEL})$systemAgent"
        // HTTP header values must be printable ASCII.
        return agent.map { if (it in ' '..'~') it else '_' }.joinToString("")
    }
}
