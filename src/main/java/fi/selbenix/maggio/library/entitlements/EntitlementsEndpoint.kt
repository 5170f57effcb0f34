/*
 * Describes where and how entitlements are requested as a URL plus an HTTP method, built from raw
 * strings by create.
 */
package fi.selbenix.maggio.library.entitlements

import fi.selbenix.common.Log
import fi.selbenix.common.extensions.ifNotNullOrBlank
import fi.selbenix.common.urldownload.URLDownload
import java.net.URL

data class EntitlementsEndpoint(val url: URL, val method: URLDownload.RequestMethod) {
    companion object {
        /**
         * When ifNotNullOrBlank yields null or fromString throws, the method falls back to POST
         * and only the throw is logged. A malformed url still throws out of create.
         */
        fun create(url: String, method: String?) =
            EntitlementsEndpoint(
                URL(url),
                method.ifNotNullOrBlank()?.let { name ->
                    runCatching { URLDownload.RequestMethod.fromString(name) }.onFailure { Log.warn(it) }.getOrNull()
                } ?: URLDownload.RequestMethod.POST
            )
    }
}
