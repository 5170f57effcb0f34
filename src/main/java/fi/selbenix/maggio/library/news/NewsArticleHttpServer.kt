/*
 * Serves news article pages, their assets and an MRAID script to a local client through an
 * embedded NanoHTTPD server, unless URL interception is enabled in the app config, in which case
 * start and stop do nothing and listeningPort reports -1. The embedded server passes each session
 * to handleRequest, which routes by URI: "/app-assets/" and "global" paths map to files under
 * assetsDir, "<publisher>/<hash>/" paths fetch article HTML or assets through the news networking,
 * and mraid.js paths build a chunked script from the mraid file plus an injection context. A
 * canonical path check keeps asset files inside assetsDir. Article HTML failures come back as 200
 * with a localized error page, while asset failures keep real error statuses.
 */
package fi.selbenix.maggio.library.news

import android.webkit.MimeTypeMap

import fi.iki.elonen.NanoHTTPD
import fi.iki.elonen.NanoHTTPD.IHTTPSession
import fi.iki.elonen.NanoHTTPD.Response
import fi.iki.elonen.NanoHTTPD.Response.Status
import fi.selbenix.common.Helpers
import fi.selbenix.common.Log
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.news.asset.BlockingFileInputStream
import fi.selbenix.maggio.library.news.asset.NewsLocalFileResponse
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.util.LocaleContext

import java.io.File
import java.io.IOException
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executor
import java.util.concurrent.ScheduledExecutorService

/**
 * assetsDir and mraidFileProvider are called on every request, so their results may change between
 * requests; port defaults to AUTO (0), which lets the socket pick a free port that listeningPort
 * reports after start.
 */
public class NewsArticleHttpServer(
    private val assetsDir: () -> String?,
    private val mraidFileProvider: () -> File?,
    private val executor: ScheduledExecutorService,
    private val callbackExecutor: Executor,
    port: Int = AUTO,
) : HttpServerResponseProvider, NewsArticleHttpServerFullArticleProvider {

    private val mimeTypeMap: MimeTypeMap = MimeTypeMap.getSingleton()
    /**
     * Created with this class as its response provider, but it does not listen until start() is
     * called.
     */
    private val server = NewsArticleHttpServerImplementation(this, port)
    private val localeContext: LocaleContext = Provider.static.localeContext

    /**
     * Reports -1 under URL interception because the server is never started in that mode.
     */
    public val listeningPort: Int
        get() = if (isUrlInterceptionEnabled()) -1 else server.listeningPort

    public fun start() {
        if (isUrlInterceptionEnabled()) {
            Log.debug("URL interception is enabled, not starting NewsArticleHttpServer")
            return
        }
        // Starts with a 5000 ms socket read timeout and non-daemon threads, as NanoHTTPD's
        // start(timeout, daemon) defines them.
        server.start(5000, false)
        Log.debug("NewsArticleHttpServer: Starting at port $listeningPort")
    }

    public fun stop() {
        if (isUrlInterceptionEnabled()) return
        server.stop()
        Log.debug("NewsArticleHttpServer: Stopping at port $listeningPort")
    }

    /**
     * Returns null when the news networking is not yet available or when the fetch gives no
     * article.
     */
    override fun getFullArticle(publisherId: String, contentHash: String?): NewsArticleFeedArticle? =
        getNewsNetworking()?.fetchArticle(publisherId, contentHash)?.article

    override fun handleRequest(session: IHTTPSession): Response {
        Log.debug("NewsArticleHttpServer: Handling request ${session.uri}")
        val uri = session.uri

        // For example, "/app-assets/css/a.css" looks up "css/a.css" under assetsDir.
        if (uri.startsWith("/app-assets/")) {
            val assetFile = assetFile(uri.removePrefix("/app-assets/")) ?: return notFoundResponse()
            return notFoundOrFile(assetFile, uri)
        }

        // Because the URI starts with "/", index 0 is always empty: "/pub/hash/img/a.png" becomes
        // ["", "pub", "hash", "img", "a.png"], and "/pub" (size 2) is rejected.
        val parts = uri.split("/").toMutableList()
        if (parts.size < 3) return badRequestResponse()

        // A third segment of the form "injectionContext-<guid>" is removed so later indices mean
        // the same as without it: "/pub/injectionContext-abc/hash/" gives guid "abc" and parts
        // ["", "pub", "hash", ""].
        val articleInjectionContextGuid = parts[2].takeIf { it.startsWith("injectionContext-") }?.let {
            parts.removeAt(2)
            return@let it.substringAfter("injectionContext-", it)
        }

        // "/global/app-assets/mraid.js" gives globalPath "app-assets/mraid.js"; for other assets,
        // index 3 skips both "global" and "app-assets".
        if (parts[1] == "global") {
            val globalPath = parts.subList(2, parts.size).joinToString("/")
            when {
                globalPath == "app-assets/mraid.js" -> return handleMraid(injectionContextGuid = articleInjectionContextGuid)
                !globalPath.startsWith("app-assets/") -> return notFoundResponse()
                else -> return notFoundOrFile(
                    file = assetFile(parts.subList(3, parts.size).joinToString("/")) ?: return notFoundResponse(),
                    uri = uri,
                )
            }
        }

        // Checked again because removing the injection segment can shrink the list below three
        // elements, as with "/pub/injectionContext-abc".
        if (parts.size < 3) return badRequestResponse()
        val publisherId = decode(parts[1])
        // "_" in the hash position means no content hash; decode turns the slash token back into
        // "/".
        val articleHash = if (parts[2] == "_") null else decode(parts[2])

        // Both "/pub/hash" and "/pub/hash/" give an empty articlePath and so request the article
        // HTML.
        val articlePath = parts.subList(3, parts.size).joinToString("/")
        when {
            articlePath == "mraid.js" || articlePath == "app-assets/mraid.js" ->
                return handleMraid(publisherId, articleHash, articleInjectionContextGuid)

            // The article page uses okError = true, so any failure is logged and shown as a 200
            // error page instead of an HTTP error.
            articlePath == "" -> {
                val newsNetworking = getNewsNetworking() ?: return okBadRequestResponse()
                return newsNetworking.fetchArticleHtml(publisherId, articleHash).toResponse(okError = true)
            }

            // Index 4 skips the "app-assets" segment, so "/pub/hash/app-assets/x.js" reads "x.js"
            // from assetsDir.
            articlePath.startsWith("app-assets/") -> return notFoundOrFile(
                assetFile(parts.subList(4, parts.size).joinToString("/")) ?: return notFoundResponse(),
                uri,
            )

            else -> {
                // Article assets keep real statuses: 400 without networking, then 404 or 500 from
                // the fetch result.
                val newsNetworking = getNewsNetworking() ?: return badRequestResponse()
                return newsNetworking.fetchArticleAsset(publisherId, articleHash, articlePath)
                    .toResponse(okError = false)
            }
        }
    }

    /**
     * The stream gets its bytes from the subscription callback; on error it gets an empty array,
     * so it still receives content.
     */
    private fun addMraidToStream(
        mraid: String,
        inputStream: BlockingFileInputStream,
        injectionContextGuid: String?,
    ) {
        generateMraidInjectionContext(injectionContextGuid).subscribeBy(
            onError = {
                Log.warn("Error creating Mraid injection context: $it")
                inputStream.bytesAreInMemory(byteArrayOf())
            },
            onSuccess = { injectionContext ->
                inputStream.bytesAreInMemory(
                    ("\n                        $mraid\n                        \n                        " +
                        "$injectionContext\n                    ").encodeToByteArray()
                )
            },
        )
    }

    /**
     * The context is built directly from an article that is already fetched, so the bytes are set
     * before this call returns.
     */
    private fun addMraidToStream(
        mraid: String,
        inputStream: BlockingFileInputStream,
        article: NewsArticleFeedArticle,
        injectionContextGuid: String?,
    ) {
        inputStream.bytesAreInMemory(
            ("\n            $mraid\n            \n            " +
                "${generateMraidInjectionContext(article, injectionContextGuid)}\n        ").encodeToByteArray()
        )
    }

    /**
     * publisherId is null only for the "global" mraid path, which builds the context without an
     * article.
     */
    private fun handleMraid(
        publisherId: String? = null,
        contentHash: String? = null,
        injectionContextGuid: String?,
    ): Response {
        // A missing mraid file gives 500, checked before any networking or disk read.
        val mraidFile = mraidFileProvider()?.absoluteFile ?: return internalErrorResponse()

        if (publisherId != null) {
            val newsNetworking = getNewsNetworking() ?: return badRequestResponse()

            val mraid = mraidFile.loadStringFromDisk() ?: return htmlResponse(
                status = Status.NOT_FOUND,
                txt = null,
                contentType = "application/javascript",
            )

            // Count of one: each callback counts down once, so await returns after success or
            // after error.
            val latch = CountDownLatch(1)
            var article: NewsArticleFeedArticle? = null
            newsNetworking.articleFeedArticle(publisherId, contentHash)
                .map { it.article }
                .subscribeBy(
                    onError = {
                        Log.warn("Error creating Mraid injection context for $publisherId/$contentHash: $it")
                        latch.countDown()
                    },
                    onSuccess = {
                        article = it
                        latch.countDown()
                    },
                )
            // Block until the article needed for the injection context has been fetched or failed.
            latch.await()

            // article is still null after an error, so the response is a 404 with no body.
            val feedArticle = article ?: return htmlResponse(
                status = Status.NOT_FOUND,
                txt = null,
                contentType = "application/javascript",
            )

            val inputStream = BlockingFileInputStream()
            addMraidToStream(mraid, inputStream, feedArticle, injectionContextGuid)

            return NanoHTTPD.newChunkedResponse(Status.OK, "application/javascript", inputStream)
        } else {
            val mraid = mraidFile.loadStringFromDisk() ?: return htmlResponse(
                status = Status.NOT_FOUND,
                txt = null,
                contentType = "application/javascript",
            )

            val inputStream = BlockingFileInputStream()
            addMraidToStream(mraid, inputStream, injectionContextGuid)

            return NanoHTTPD.newChunkedResponse(Status.OK, "application/javascript", inputStream)
        }
    }

    private fun File.loadStringFromDisk(): String? = Helpers.loadStringFromDisk(this)

    /**
     * File(dir, "") is the directory itself; "../x" resolves outside it, fails the startsWith
     * check and gives null. Path.startsWith compares whole name elements, so a sibling such as
     * "assets2" does not match "assets". An IOException during canonicalization also gives null.
     */
    private fun assetFile(relativePath: String): File? {
        val dir = assetsDir() ?: return null
        val baseDir = File(dir, "")
        val file = File(dir, relativePath)
        return try {
            if (file.canonicalFile.toPath().startsWith(baseDir.canonicalFile.toPath())) file else null
        } catch (e: IOException) {
            null
        }
    }

    /**
     * The type is taken from the request URI, not from the file's path on disk.
     */
    private fun mimeTypeForFile(url: String): String {
        return mimeType(url, mimeTypeMap)
    }

    private fun internalErrorResponse() = htmlResponse(status = Status.INTERNAL_ERROR)

    private fun isUrlInterceptionEnabled() =
        Provider.static.userProfile.appConfig?.isUrlInterceptionEnabled == true

    /**
     * Maps the fetch result: Ok streams content with its mime type, HttpError gives 404 and
     * download or content errors give 500, or a 200 error page for each when okError is set.
     */
    private fun NewsNetworkingResult.toResponse(okError: Boolean): Response = when (this) {
        is NewsNetworkingResult.Ok -> {
            NanoHTTPD.newChunkedResponse(Status.OK, mimeType, content)
        }

        is NewsNetworkingResult.HttpError -> {
            if (okError) okNotFoundResponse() else notFoundResponse()
        }

        is NewsNetworkingResult.DownloadError, is NewsNetworkingResult.ContentError -> {
            if (okError) okInternalErrorResponse() else internalErrorResponse()
        }
    }

    /**
     * Page shown with status 200 in place of an article; its message comes from localeContext.
     */
    private fun makeErrorHTML() = """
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
                ${localeContext.getString(R.string.ui_unable_to_load_article)}
            </p>
        </body>
    </html>
    """

    /**
     * Existence is checked per request, and the body is streamed through the factory's input
     * stream using the two executors.
     */
    private fun notFoundOrFile(file: File, uri: String): Response = if (file.exists()) {
        NanoHTTPD.newChunkedResponse(
            Status.OK,
            mimeTypeForFile(uri),
            NewsLocalFileResponse.Factory.createFileWaitingInputStream(
                file.absolutePath,
                executor,
                callbackExecutor,
            )
        )
    } else {
        notFoundResponse()
    }

    /**
     * By default the body is an empty text/html page; the mraid 404s pass null and a JavaScript
     * type.
     */
    private fun htmlResponse(
        status: Status,
        txt: String? = "",
        contentType: String = "text/html",
    ): Response = NanoHTTPD.newFixedLengthResponse(status, contentType, txt)

    /**
     * With okError the status is logged and replaced by a 200 error page; otherwise it is a plain
     * 400.
     */
    private fun badRequestResponse(okError: Boolean = false): Response {
        if (okError) {
            Log.error("Error serving article: ${Status.BAD_REQUEST.description}")
            return htmlResponse(status = Status.OK, txt = makeErrorHTML())
        } else {
            return htmlResponse(status = Status.BAD_REQUEST)
        }
    }

    private fun okBadRequestResponse() = badRequestResponse(okError = true)

    private fun notFoundResponse(): Response {
        return htmlResponse(status = Status.NOT_FOUND)
    }

    private fun okInternalErrorResponse(): Response {
        Log.error("Error serving article: ${Status.INTERNAL_ERROR.description}")
        return htmlResponse(status = Status.OK, txt = makeErrorHTML())
    }

    private fun okNotFoundResponse(): Response {
        Log.error("Error serving article: ${Status.NOT_FOUND.description}")
        return htmlResponse(status = Status.OK, txt = makeErrorHTML())
    }

    /**
     * Null until the async provider is ready; callers answer with 400 or the error page.
     */
    private fun getNewsNetworking() = Provider.async?.newsNetworking

    public companion object {
        public const val AUTO: Int = 0
        /**
         * Lets an id containing "/" travel as one path segment: encode("a/b") is
         * "a---forward-slash---b", and decode turns it back.
         */
        private const val FORWARD_SLASH_REPLACEMENT = "---forward-slash---"

        public fun encode(component: String): String = component.replace("/", FORWARD_SLASH_REPLACEMENT)

        public fun decode(component: String): String = component.replace(FORWARD_SLASH_REPLACEMENT, "/")
    }
}
