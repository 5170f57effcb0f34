/*
 * Answers WebView resource requests whose URLs start with the configured interception prefix, and
 * serves bundled asset files, the MRAID script and article HTML or assets itself. interceptRequest
 * splits the URL path into an optional injection-context segment, a scope (the literal global or a
 * publisher id with a content hash) and a remaining path. It then hands off to assetFile,
 * handleMraid or the NewsNetworking fetches. Failures become WebResourceResponses built by
 * htmlResponse from the HttpResponse status pairs, except failures of the main article HTML, which
 * are sent with status 200 and a localized error page. Configuration and networking are read from
 * Provider on every request, so they can change between calls.
 */
package fi.selbenix.maggio.library.news

import android.net.Uri
import android.webkit.MimeTypeMap
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import fi.selbenix.common.Helpers
import fi.selbenix.common.Log
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.news.asset.BlockingFileInputStream
import fi.selbenix.maggio.library.news.asset.NewsLocalFileResponse
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.util.LocaleContext
import java.io.ByteArrayInputStream
import java.io.File
import java.io.IOException
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executor
import java.util.concurrent.ScheduledExecutorService

/**
 * assetsDir and mraidFileProvider are called on each use, so a missing directory or MRAID file
 * fails the matching request rather than construction; executor and callbackExecutor are only
 * passed through to NewsLocalFileResponse.
 */
internal class LocalAssetUrlInterceptor(
    private val assetsDir: () -> String?,
    private val mraidFileProvider: () -> File?,
    private val executor: ScheduledExecutorService,
    private val callbackExecutor: Executor,
    private val localeContext: LocaleContext,
) {

    private val mimeTypeMap: MimeTypeMap = MimeTypeMap.getSingleton()

    /**
     * False when the app config is not loaded, in which case interceptRequest returns null and the
     * WebView loads every URL itself.
     */
    private val isUrlInterceptionEnabled: Boolean
        get() = Provider.static.userProfile.appConfig?.isUrlInterceptionEnabled ?: false
    private val urlInterceptionPrefix: String
        get() = Provider.static.userProfile.urlInterceptionPrefix
    /**
     * Null when Provider.async is null; each caller then falls back to its own result: null, 400,
     * or a 200 error page.
     */
    private val newsNetworking: NewsNetworking?
        get() = Provider.async?.newsNetworking

    /**
     * Status code and reason phrase pairs passed to htmlResponse; Ok also carries the error pages
     * that are sent with status 200.
     */
    sealed interface HttpResponse {
        val statusCode: Int
        val reasonPhrase: String

        data object Ok : HttpResponse {
            override val statusCode = 200
            override val reasonPhrase = "OK"
        }

        data object BadRequest : HttpResponse {
            override val statusCode = 400
            override val reasonPhrase = "Bad Request"
        }

        data object NotFound : HttpResponse {
            override val statusCode = 404
            override val reasonPhrase = "Not Found"
        }

        data object InternalError : HttpResponse {
            override val statusCode = 500
            override val reasonPhrase = "Internal Error"
        }
    }

    /**
     * Returns null to let the WebView load the URL normally. Paths are matched in a fixed order: a
     * top-level app-assets segment, then global paths, then publisher paths.
     */
    fun interceptRequest(request: WebResourceRequest): WebResourceResponse? {
        if (!isUrlInterceptionEnabled) {
            return null
        }
        if (!request.url.toString().startsWith(urlInterceptionPrefix)) {
            return null
        }
        Log.debug("Intercepting request for URL: ${request.url}")
        if (request.url.pathSegments.getOrNull(0) == "app-assets") {
            // Example: /app-assets/img/x.png gives img/x.png; a path escaping the asset directory,
            // or no asset directory, yields 404.
            val file = assetFile(request.url.path?.removePrefix("/app-assets/") ?: "") ?: return notFoundResponse()
            if (!file.exists()) return notFoundResponse()

            return NewsLocalFileResponse.create(file.absolutePath, mimeTypeForFile(request.url), executor, callbackExecutor)
        }

        // Every remaining form needs a scope segment (global or a publisher id) plus at least one
        // more segment.
        if (request.url.pathSegments.size < 2) {
            return badRequestResponse()
        }

        val segments = request.url.pathSegments.toMutableList()

        // An injection-context segment is only recognized at index 1, and removing it shifts later
        // segments down. Example: [pub, injectionContext-abc, hash, img, a.png] becomes [pub,
        // hash, img, a.png] with context abc.
        val firstSeg = segments[1]
        val injectionContext = if (firstSeg.startsWith("injectionContext-")) {
            segments.removeAt(1)
            // The prefix was just checked, so the whole-segment fallback is not reached; a bare
            // injectionContext- segment yields an empty string.
            firstSeg.substringAfter("injectionContext-", firstSeg)
        } else null

        val (publisherId, contentHash, file) = if (segments[0] == "global") {
            // Joins everything after global, e.g. [global, app-assets, mraid.js] gives
            // app-assets/mraid.js.
            val path = segments.slice(1 until segments.size).joinToString("/")

            if (path == "app-assets/mraid.js") {
                return mraidFileProvider()?.absoluteFile
                    ?.let { handleMraid(it, injectionContext) }
                    ?: internalErrorResponse()
            }

            if (path.startsWith("app-assets/")) {
                // Index 2 skips global and app-assets, so only the path inside the asset directory
                // is resolved.
                val file = assetFile(segments.slice(2 until segments.size).joinToString("/")) ?: return notFoundResponse()
                if (!file.exists()) return notFoundResponse()

                Triple(null, null, file)
            } else {
                return notFoundResponse()
            }
        } else {
            // Checked again because removing the injection segment can leave a single segment,
            // e.g. [pub, injectionContext-abc].
            if (segments.size < 2) return badRequestResponse()
            val publisherId = NewsArticleHttpServer.decode(segments[0])
            // An underscore means no content hash and is passed on as null.
            val contentHash = if (segments[1] == "_") {
                null
            } else {
                NewsArticleHttpServer.decode(segments[1])
            }

            val path = segments.slice(2 until segments.size).joinToString("/")

            if (path == "mraid.js" || path == "app-assets/mraid.js") {
                return mraidFileProvider()?.absoluteFile
                    ?.let { handleMraid(it, publisherId, contentHash, injectionContext) }
                    ?: internalErrorResponse()
            }

            when {
                path.isEmpty() -> {
                    // Failures for the article page itself return status 200 with the localized
                    // error page, unlike the asset requests below.
                    val networking = newsNetworking ?: return okBadRequestResponse()
                    return when (val networkingResult = networking.fetchArticleHtml(publisherId, contentHash)) {
                        is NewsNetworkingResult.Ok -> {
                            WebResourceResponse(networkingResult.mimeType, "utf-8", networkingResult.content)
                        }

                        is NewsNetworkingResult.ContentError,
                        is NewsNetworkingResult.DownloadError,
                        -> {
                            okInternalErrorResponse()
                        }

                        is NewsNetworkingResult.HttpError -> {
                            okNotFoundResponse()
                        }
                    }
                }

                path.startsWith("app-assets/") -> {
                    // Index 3 skips the publisher id, the content hash and app-assets.
                    val file = assetFile(segments.slice(3 until segments.size).joinToString("/")) ?: return notFoundResponse()
                    if (!file.exists()) return notFoundResponse()

                    Triple(publisherId, contentHash, file)
                }

                else -> {
                    // Any other path is an article asset, and its failures keep their real 400,
                    // 404 or 500 status.
                    val networking = newsNetworking ?: return badRequestResponse()
                    return when (val networkingResult = networking.fetchArticleAsset(publisherId, contentHash, path)) {
                        is NewsNetworkingResult.Ok -> {
                            WebResourceResponse(networkingResult.mimeType, "utf-8", networkingResult.content)
                        }

                        is NewsNetworkingResult.ContentError,
                        is NewsNetworkingResult.DownloadError,
                        -> {
                            internalErrorResponse()
                        }

                        is NewsNetworkingResult.HttpError -> {
                            notFoundResponse()
                        }
                    }
                }
            }
        }

        // Reached only from the two app-assets branches that produce a file; the MIME type comes
        // from the request URL, not from the file on disk.
        val contentType = mimeTypeForFile(request.url)
        val inputStream = NewsLocalFileResponse.createFileWaitingInputStream(
            filePath = file.absolutePath,
            writeExecutor = executor,
            callbackExecutor = callbackExecutor,
        )
        return WebResourceResponse(contentType, "utf-8", inputStream)
    }

    /**
     * Null when networking is unavailable or fetchArticle gives no result.
     */
    fun getFullArticle(publisherId: String, contentHash: String?): NewsArticleFeedArticle? {
        val networking = newsNetworking ?: return null
        return networking.fetchArticle(publisherId, contentHash)?.article
    }

    private fun mimeTypeForFile(url: Uri): String {
        return mimeType(url.toString(), mimeTypeMap)
    }

    /**
     * Canonical paths resolve .. and symbolic links, so ../other/x under /data/assets becomes
     * /data/other/x and is rejected. The separator added to the prefix stops /data/assets2/x from
     * matching /data/assets. The returned file is the uncanonicalized one, and an IOException from
     * canonicalization yields null.
     */
    private fun assetFile(relativePath: String): File? {
        val dir = assetsDir() ?: return null
        val file = File(dir, relativePath)
        return try {
            val basePath = File(dir, "").canonicalPath
            val prefix = if (basePath.endsWith(File.separator)) basePath else basePath + File.separator
            val filePath = file.canonicalPath
            if (filePath == basePath || filePath.startsWith(prefix)) file else null
        } catch (e: IOException) {
            null
        }
    }

    /**
     * Serves the MRAID script read from [file] together with its injection context.
     */
    private fun handleMraid(file: File, injectionContextGuid: String?): WebResourceResponse {
        val mraid = Helpers.loadStringFromDisk(file)
        if (mraid == null) {
            return htmlResponse(
                httpResponse = HttpResponse.NotFound,
                mimetype = "application/javascript",
            )
        }

        // The stream may be returned before the injection context is written; addMraidToStream
        // fills it from its subscription callback.
        val inputStream = BlockingFileInputStream()
        addMraidToStream(mraid, inputStream, injectionContextGuid)
        return WebResourceResponse("application/javascript", "utf-8", inputStream)
    }

    /**
     * Serves the MRAID script read from [file] with an injection context built for the fetched article.
     */
    private fun handleMraid(
        file: File,
        publisherId: String,
        contentHash: String?,
        injectionContextGuid: String?,
    ): WebResourceResponse {
        // Without networking no article can be fetched, so this answers 400 with the default HTML
        // MIME type.
        return when (val networking = newsNetworking) {
            null -> badRequestResponse()
            else -> {
                val mraid = Helpers.loadStringFromDisk(file)
                if (mraid == null) {
                    return htmlResponse(
                        httpResponse = HttpResponse.NotFound,
                        mimetype = "application/javascript",
                    )
                }

                // The latch turns the asynchronous article fetch into a blocking wait on the
                // calling thread. Both callbacks count down, so await returns after success or
                // error, and it has no timeout.
                val countDownLatch = CountDownLatch(1)
                var article: NewsArticleFeedArticle? = null
                val result = networking.articleFeedArticle(
                    publisherId = publisherId,
                    contentHash = contentHash,
                )
                val resultPipeline = result.map { it.article }
                resultPipeline.subscribeBy(
                    onError = {
                        Log.warn("Error creating Mraid injection context for $publisherId/$contentHash: $it")
                        countDownLatch.countDown()
                    },
                    onSuccess = {
                        article = it
                        countDownLatch.countDown()
                    },
                )
                // A countDown that happens before await returns makes the article written in
                // onSuccess visible here.
                countDownLatch.await()

                when (val fetchedArticle = article) {
                    // A fetch error leaves article null and produces 404 with a JavaScript MIME
                    // type.
                    null -> {
                        htmlResponse(
                            httpResponse = HttpResponse.NotFound,
                            mimetype = "application/javascript",
                        )
                    }

                    else -> {
                        val inputStream = BlockingFileInputStream()
                        addMraidToStream(mraid, inputStream, fetchedArticle, injectionContextGuid)
                        WebResourceResponse("application/javascript", "utf-8", inputStream)
                    }
                }
            }
        }
    }

    /**
     * Writes [mraid] followed by the MRAID injection context to [inputStream], or an empty body on failure.
     */
    private fun addMraidToStream(mraid: String, inputStream: BlockingFileInputStream, injectionContextGuid: String?) {
        // On error an empty body is written instead of the bare MRAID script, so the client gets
        // no script at all.
        generateMraidInjectionContext(injectionContextGuid).subscribeBy(
            onError = {
                Log.warn("Error creating Mraid injection context: $it")
                inputStream.bytesAreInMemory(byteArrayOf())
            },
            onSuccess = {
                val injectedScript = """
                        $mraid
                        
                        ${it}
                    """
                inputStream.bytesAreInMemory(
                    injectedScript.encodeToByteArray(),
                )
            },
        )
    }

    /**
     * Writes [mraid] followed by the MRAID injection context for [article] to [inputStream].
     */
    private fun addMraidToStream(
        mraid: String,
        inputStream: BlockingFileInputStream,
        article: NewsArticleFeedArticle,
        injectionContextGuid: String?,
    ) {
        // Unlike the other overload, the context is generated synchronously, so the stream is
        // filled before this returns.
        val injectedScript = """
            $mraid
            
            ${generateMraidInjectionContext(article, injectionContextGuid)}
        """
        inputStream.bytesAreInMemory(
            injectedScript.encodeToByteArray(),
        )
    }

    private fun badRequestResponse(): WebResourceResponse {
        return htmlResponse(httpResponse = HttpResponse.BadRequest)
    }

    private fun notFoundResponse(): WebResourceResponse {
        return htmlResponse(httpResponse = HttpResponse.NotFound)
    }

    private fun internalErrorResponse(): WebResourceResponse {
        return htmlResponse(httpResponse = HttpResponse.InternalError)
    }

    // Error responses sent with status 200 and an HTML error page as body.
    private fun okBadRequestResponse(): WebResourceResponse {
        return htmlResponse(httpResponse = HttpResponse.Ok, txt = errorHtml())
    }

    private fun okNotFoundResponse(): WebResourceResponse {
        return htmlResponse(httpResponse = HttpResponse.Ok, txt = errorHtml())
    }

    private fun okInternalErrorResponse(): WebResourceResponse {
        return htmlResponse(httpResponse = HttpResponse.Ok, txt = errorHtml())
    }

    // Basic error page showing a localized message.
    private fun errorHtml(): String {
        // The message is localized through localeContext at call time, while the page markup stays
        // fixed.
        val pageBody = localeContext.getString(R.string.ui_unable_to_load_article)
        return """
    <!DOCTYPE html>
    <html>
        <head>
            <title></title>
            <meta name='viewport' content='width=device-width, initial-scale=1.0, maximum-scale=1.0, minimum-scale=1.0, user-scalable=no'>
            <style>
                p { font: -apple-system-body; text-align: center; margin-top: 8ex; }
            </style>
        </head>
        <body>
            <p>
                $pageBody
            </p>
        </body>
    </html>
    """
    }

    /**
     * Bodies default to empty and no extra headers are sent; toByteArray encodes txt as UTF-8,
     * matching the declared encoding.
     */
    private fun htmlResponse(httpResponse: HttpResponse, txt: String = "", mimetype: String = "text/html"): WebResourceResponse {
        return WebResourceResponse(
            mimetype,
            "utf-8",
            httpResponse.statusCode,
            httpResponse.reasonPhrase,
            mapOf(),
            ByteArrayInputStream(txt.toByteArray()),
        )
    }
}

/**
 * Builds a one-line description of the request's URL, method, headers, frame flag and redirect
 * flag for logging.
 */
fun WebResourceRequest.debugString(): String {
    return "WebResourceRequest(url=$url, method=$method, requestHeaders=$requestHeaders, " +
        "isForMainFrame=$isForMainFrame, isRedirect=$isRedirect)"
}
