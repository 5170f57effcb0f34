/*
 * Builds the HTTPS app config request address from the app id, the installed package's version
 * name and code, and a device type string resource.
 */
package fi.selbenix.common.appconfig

import android.content.Context
import android.net.Uri
import fi.selbenix.common.R
import fi.selbenix.common.utils.AndroidVersionUtils
import java.net.URL

public object UrlProvider {
    public fun appConfigUrl(
        context: Context,
        appId: String,
    ): URL {
        val packageInfo = AndroidVersionUtils.packageInfo(context = context)
        // A null versionName is sent as the text "null".
        val uri = Uri.Builder()
            .scheme("https")
            .authority("data.richie.app")
            .appendPath("config")
            .appendPath("v1")
            .appendQueryParameter("bundle_identifier", appId)
            .appendQueryParameter("client_version", packageInfo.versionName.toString())
            .appendQueryParameter("build_version", packageInfo.versionCode.toString())
            .appendQueryParameter("device_type", context.getString(R.string.richiecommon_device_type))
            .build()
        // Uri.Builder encodes query values, so an appId containing "&" stays one parameter.
        return URL(uri.toString())
    }
}
