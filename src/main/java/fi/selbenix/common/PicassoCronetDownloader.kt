/*
 * Serves Picasso image downloads through a Cronet engine. The companion builds that engine with a
 * disk cache in its own directory, sized from the disk's total space, and can remove the older
 * cache folder. load opens an HttpURLConnection from the engine and chooses from the network state
 * and the request's cache control whether cached responses may be used. It then wraps the status
 * code and body stream in an OkHttp Response for Picasso to read. shutdown stops the engine and
 * only logs any failure.
 */
package fi.selbenix.common

import android.content.Context

import com.squareup.picasso.Downloader

import fi.selbenix.common.networking.NetworkStateProvider
import fi.selbenix.common.urldownload.CronetFactory

import java.io.File
import java.io.IOException
import java.net.HttpURLConnection

import okhttp3.CacheControl
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody.Companion.asResponseBody

import okio.buffer
import okio.source

import org.chromium.net.CronetEngine

class PicassoCronetDownloader(
    private val cronetEngine: CronetEngine,
    private val networkStateProvider: NetworkStateProvider,
) : Downloader {

    companion object {
        fun create(
            context: Context,
            networkStateProvider: NetworkStateProvider,
            cacheDirName: String = "picasso-cache-2"
        ): PicassoCronetDownloader {
            // Creating the directory and the engine does disk work, so this factory checks that it
            // is not running on the main thread.
            Assertions.assertNotMainThread()
            // The directory is created first because File.totalSpace reports 0 for a missing path,
            // which would size the cache at the 5 MB floor.
            val cacheDir = cacheDir(context, cacheDirName)
            return create(
                networkStateProvider = networkStateProvider,
                cronetEngine = CronetFactory.create(context, false, CronetFactory.CacheConfig(cacheDir, calculateDiskCacheSize(cacheDir)))
            )
        }

        fun create(
            networkStateProvider: NetworkStateProvider,
            cronetEngine: CronetEngine,
        ) = PicassoCronetDownloader(
            cronetEngine = cronetEngine,
            networkStateProvider = networkStateProvider,
        )

        /**
         * Removes the legacy Picasso cache directory if it exists.
         */
        fun deleteLegacyPicassoCache(context: Context) {
            val cacheDirLegacy = legacyCacheDir(context)
            if (cacheDirLegacy.exists()) { Helpers.deleteDirectory(cacheDirLegacy)}
        }

        private fun cacheDir(context: Context, name: String): File = File(context.cacheDir, name).apply { mkdirs() }

        /** Picasso's own default cache folder. */
        private fun legacyCacheDir(context: Context): File = File(context.cacheDir, "picasso-cache")

        /** 2% of the disk holding [dir], between 5 MB and 50 MB. */
        private fun calculateDiskCacheSize(dir: File): Long =
            (dir.totalSpace / 50).coerceIn(5L * 1024 * 1024, 50L * 1024 * 1024)
    }

    // Caches are used when offline, when the request allows cached responses, or when only cached responses are wanted.
    private fun useCaches(cacheControl: CacheControl): Boolean {
        // Offline, caches are always allowed; online, a no-cache request without only-if-cached
        // gives false, so Cronet skips its cache.
        return !networkStateProvider.isInternetConnectionAvailable || !cacheControl.noCache || cacheControl.onlyIfCached
    }

    override fun load(request: Request): Response {
        val connection = cronetEngine.openConnection(request.url.toUrl()) as HttpURLConnection

        val requestCacheControl = request.cacheControl
        connection.useCaches = useCaches(requestCacheControl)

        connection.connect()

        val responseCode = connection.responseCode
        // Any status from 300 up, including a redirect the connection returns as its response,
        // counts as a failure. The connection is closed before Picasso gets the IOException.
        if (responseCode >= 300) {
            connection.disconnect()
            throw IOException("HTTP $responseCode: ${connection.responseMessage}")
        }

        // A missing header gives null and so 0; a non-numeric value makes toLong throw, which is
        // logged and also gives 0.
        val contentLength = runCatching {
            connection.getHeaderField("content-length")?.toLong()
        }.onFailure { Log.warn(it) }.getOrNull() ?: 0L

        val responseBuilder = Response.Builder()

        val contentType = runCatching {
            connection.getHeaderField("content-type")
        }.onFailure { Log.warn(it) }.getOrNull()
        // The connection stays open after this method returns, and its input stream becomes the
        // body that Picasso reads and closes.
        val responseBody = connection.inputStream.source().buffer().asResponseBody(contentType?.toMediaTypeOrNull(), contentLength)
        responseBuilder.body(responseBody)
        responseBuilder.request(request)
        // Response.Builder.build() requires a protocol and a message, so fixed values are set for
        // both.
        responseBuilder.protocol(Protocol.HTTP_2)
        responseBuilder.code(responseCode)
        responseBuilder.message("")
        return responseBuilder.build()
    }

    override fun shutdown() {
        // An exception from stopping the engine is logged, not passed on to Picasso.
        runCatching { cronetEngine.shutdown() }.onFailure { Log.warn(it) }
    }
}
