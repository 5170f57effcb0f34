// Stand-in for the app's backend servers: one NanoHTTPD server on a free loopback port that answers
// from the data files under stubs/data (or the directory in the system property "stub.data").
// Each area adds its endpoints as a class with a register(server) function (see AppconfigRoutes,
// AssetPackRoutes, AnalyticsSink) and lists it in startDefault(). Point the app at it with
// server.mapHosts("data.richie.app", ...) or server.mapHosts("*"), which sets the system property
// "stub.hosts" read by the Cronet stand-in (org.chromium.net.impl.JavaCronetProvider).
package stubs.server

import fi.iki.elonen.NanoHTTPD
import java.io.File
import java.io.FilterInputStream
import java.io.IOException
import java.io.InputStream
import java.net.URLConnection
import java.security.MessageDigest
import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject

class StubServer(val dataDir: File = File(System.getProperty("stub.data", "stubs/data"))) : NanoHTTPD("127.0.0.1", 0) {

    /** One request as routes see it; [match] is the path matched against the route's pattern. */
    class Call(val session: IHTTPSession, val match: MatchResult, val body: ByteArray) {
        val method: String get() = session.method.name
        val path: String get() = session.uri
        val query: Map<String, String> get() = session.parms
        /** NanoHTTPD keeps header names in lower case. */
        fun header(name: String): String? = session.headers[name.lowercase()]
        val host: String? get() = header("X-Stub-Host")
        /** The "sub" of the bearer JWT (its signature is not checked), or null without a token that has one. */
        val bearerSub: String? get() = header("Authorization")?.removePrefix("Bearer ")?.trim()?.split('.')?.getOrNull(1)
            ?.let { runCatching { JSONObject(String(Base64.getUrlDecoder().decode(it.trimEnd('=')), Charsets.UTF_8)).optString("sub") }.getOrNull() }
            ?.ifEmpty { null }
    }

    fun interface Route {
        fun serve(call: Call): Response?
    }

    /** Every request the server got, in order. */
    data class Received(val method: String, val host: String?, val path: String, val query: Map<String, String>, val headers: Map<String, String>, val body: ByteArray)

    /**
     * A one-off failure for tests: the next [times] requests whose path matches [path] wait
     * [delayMs], then get [status] (when set) or their real answer cut off after [cutAfterBytes].
     */
    class Fault(val path: Regex, var times: Int, val status: Int?, val delayMs: Long, val cutAfterBytes: Long?)

    private class Entry(val method: String?, val path: Regex, val route: Route)

    private val routes = CopyOnWriteArrayList<Entry>()
    private val faults = CopyOnWriteArrayList<Fault>()
    val received = CopyOnWriteArrayList<Received>()

    /** Routes are tried in the order added; a route answering null passes the call on. */
    fun route(method: String?, path: String, route: Route): StubServer = apply { routes.add(Entry(method, Regex(path), route)) }

    fun fault(path: String, times: Int = 1, status: Int? = null, delayMs: Long = 0, cutAfterBytes: Long? = null): StubServer =
        apply { faults.add(Fault(Regex(path), times, status, delayMs, cutAfterBytes)) }

    val address: String get() = "127.0.0.1:$listeningPort"

    /** Sends these hosts ("*" for every host) to this server from now on. */
    fun mapHosts(vararg hosts: String) {
        System.setProperty("stub.hosts", hosts.joinToString(",") { "$it=$address" })
    }

    fun startServer(): StubServer = apply { start(SOCKET_READ_TIMEOUT, true) }

    override fun serve(session: IHTTPSession): Response {
        val length = session.headers["content-length"]?.toIntOrNull() ?: 0
        val body = ByteArray(length).also { var read = 0; while (read < length) { val n = session.inputStream.read(it, read, length - read); if (n < 0) break; read += n } }
        // A kept-alive connection refills the same maps for its next request: keep copies.
        received.add(Received(session.method.name, session.headers["x-stub-host"], session.uri, HashMap(session.parms), HashMap(session.headers), body))
        val fault = synchronized(faults) { faults.firstOrNull { it.times > 0 && it.path.matches(session.uri) }?.also { it.times-- } }
        fault?.let { Thread.sleep(it.delayMs) }
        fault?.status?.let { return text(Response.Status.lookup(it) ?: Response.Status.INTERNAL_ERROR, "Fault") }
        val response = try {
            routes.firstNotNullOfOrNull { entry ->
                if (entry.method != null && entry.method != session.method.name) return@firstNotNullOfOrNull null
                entry.path.matchEntire(session.uri)?.let { entry.route.serve(Call(session, it, body)) }
            } ?: text(Response.Status.NOT_FOUND, "No route for ${session.method} ${session.uri}")
        } catch (e: Exception) {
            text(Response.Status.INTERNAL_ERROR, e.toString())
        }
        fault?.cutAfterBytes?.let { limit -> response.data = CutStream(response.data, limit); response.closeConnection(true) }
        return response
    }

    private class CutStream(input: InputStream, private var left: Long) : FilterInputStream(input) {
        override fun read(): Int = if (left-- <= 0) throw IOException("Cut by fault") else super.read()
        override fun read(b: ByteArray, off: Int, len: Int): Int {
            if (left <= 0) throw IOException("Cut by fault")
            return super.read(b, off, minOf(len.toLong(), left).toInt()).also { if (it > 0) left -= it }
        }
    }

    companion object {
        /** Starts a server with every area's routes. */
        @JvmStatic
        @JvmOverloads
        fun startDefault(dataDir: File = File(System.getProperty("stub.data", "stubs/data"))): StubServer =
            StubServer(dataDir).also {
                AppconfigRoutes.register(it)
                AssetPackRoutes.register(it)
                AnalyticsSink.register(it)
                PushRoutes.register(it)
                NewsRoutes.register(it)
                ListRoutes.register(it)
                BookmarksRoutes.register(it)
                EditionsRoutes.register(it)
                BooksRoutes.register(it)
                AdsRoutes.register(it)
                EntitlementsRoutes.register(it)
                LoginRoutes.register(it)
            }.startServer()

        fun text(status: Response.Status, text: String): Response = newFixedLengthResponse(status, "text/plain", text)

        fun etagOf(bytes: ByteArray): String =
            "\"" + MessageDigest.getInstance("SHA-256").digest(bytes).take(12).joinToString("") { "%02x".format(it) } + "\""

        fun mimeOf(file: File): String = when (file.extension) {
            "json" -> "application/json"
            "js" -> "application/javascript"
            else -> URLConnection.guessContentTypeFromName(file.name) ?: "application/octet-stream"
        }

        /**
         * Answers with [file], honouring If-None-Match (304) and a "Range: bytes=N-" (206, or 416
         * when N is past the end).
         */
        fun serveFile(call: Call, file: File, mime: String = mimeOf(file)): Response {
            if (!file.isFile) return text(Response.Status.NOT_FOUND, "No file ${call.path}")
            val etag = "\"${file.length()}-${file.lastModified()}\""
            if (call.header("If-None-Match")?.split(",")?.any { it.trim().removePrefix("W/") == etag } == true) {
                return newFixedLengthResponse(Response.Status.NOT_MODIFIED, mime, "").apply { addHeader("ETag", etag) }
            }
            val start = Regex("bytes=(\\d+)-").find(call.header("Range") ?: "")?.groupValues?.get(1)?.toLong()
            val response = when {
                start == null -> newFixedLengthResponse(Response.Status.OK, mime, file.inputStream(), file.length())
                start >= file.length() -> newFixedLengthResponse(Response.Status.RANGE_NOT_SATISFIABLE, "text/plain", "")
                    .apply { addHeader("Content-Range", "bytes */${file.length()}") }
                else -> newFixedLengthResponse(Response.Status.PARTIAL_CONTENT, mime, file.inputStream().apply { skip(start) }, file.length() - start)
                    .apply { addHeader("Content-Range", "bytes $start-${file.length() - 1}/${file.length()}") }
            }
            return response.apply { addHeader("ETag", etag); addHeader("Accept-Ranges", "bytes") }
        }
    }
}
