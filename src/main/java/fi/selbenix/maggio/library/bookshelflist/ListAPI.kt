/*
 * Builds authenticated request descriptions for a list service: fetching everything from the base
 * URL, and a PUT or DELETE of one item addressed as base/listId/itemId. Every builder calls
 * headers() while building, so no request object is created without an Authorization header.
 */
package fi.selbenix.maggio.library.bookshelflist

import android.net.Uri
import fi.selbenix.common.rx.UrlDownloadRequest
import fi.selbenix.common.urldownload.ContentType
import fi.selbenix.common.urldownload.URLDownload
import fi.selbenix.maggio.library.entitlements.Jwt
import java.net.URL
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

internal class ListAPI(private val baseUrl: String,
                       private val jsonSerialization: Json,
                       private val jwtProvider: () -> String?) {
    private val uri: Uri = Uri.parse(baseUrl)

    @Throws(AuthenticationNotFoundException::class)
    private fun headers(): Map<String, String> {
        // A token counts only if the provider returns non-null and the parsed Jwt has a non-null
        // sub; otherwise control falls through to the throw, so callers must handle
        // AuthenticationNotFoundException.
        jwtProvider()?.let { rawJwt ->
            Jwt(rawJwt).takeIf { it.sub != null }?.let { jwt ->
                return mapOf("Authorization" to "Bearer ${jwt.jwt}")
            }
        }
        throw AuthenticationNotFoundException()
    }

    @Throws(AuthenticationNotFoundException::class)
    fun getAllRequest(): UrlDownloadRequest {
        return UrlDownloadRequest(url = URL(baseUrl), headers = headers())
    }

    @Throws(AuthenticationNotFoundException::class)
    fun addRequest(listId: String, itemId: String, content: Map<String, *>): UrlDownloadRequest {
        // appendPath encodes each value as one segment, so with base ".../lists", listId "fav" and
        // itemId "42" the URL becomes ".../lists/fav/42", and a "/" inside an id does not add a
        // level.
        val url = uri.buildUpon().apply {
            this.appendPath(listId)
            this.appendPath(itemId)
            build()
        }.toString()
        return UrlDownloadRequest(
            url = URL(url),
            method = URLDownload.RequestMethod.PUT,
            headers = headers(),
            contentType = if (content.isNotEmpty()) ContentType.JSON else null,
            bytesToUpload = if (content.isNotEmpty()) jsonSerialization.encodeToString(mapOf("properties" to content)).toByteArray() else null
        )
    }

    @Throws(AuthenticationNotFoundException::class)
    fun deleteRequest(listId: String, itemId: String): UrlDownloadRequest {
        val url = uri.buildUpon().apply {
            this.appendPath(listId)
            this.appendPath(itemId)
            build()
        }.toString()
        return UrlDownloadRequest(
            url = URL(url),
            method = URLDownload.RequestMethod.DELETE,
            headers = headers()
        )
    }
}
