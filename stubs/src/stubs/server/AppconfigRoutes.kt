// Stand-in backend, app configuration: GET <any prefix>/config/v1?bundle_identifier=ID answers the
// file appconfig/ID.json under the data directory (appconfig/default.json when there is none), with
// an ETag of its content and 304 for a matching If-None-Match.
package stubs.server

import fi.iki.elonen.NanoHTTPD.Response
import fi.iki.elonen.NanoHTTPD.newFixedLengthResponse
import java.io.File

object AppconfigRoutes {
    fun register(server: StubServer) {
        server.route("GET", "(/.*)?/config/v1") { call ->
            val dir = File(server.dataDir, "appconfig")
            val id = call.query["bundle_identifier"].orEmpty()
            val file = File(dir, "$id.json").takeIf { id.isNotEmpty() && !id.contains('/') && it.isFile } ?: File(dir, "default.json")
            if (!file.isFile) return@route StubServer.text(Response.Status.NOT_FOUND, "No appconfig for $id")
            val bytes = file.readBytes()
            val etag = StubServer.etagOf(bytes)
            if (call.header("If-None-Match")?.split(",")?.any { it.trim() == etag } == true) {
                newFixedLengthResponse(Response.Status.NOT_MODIFIED, "application/json", "").apply { addHeader("ETag", etag) }
            } else {
                newFixedLengthResponse(Response.Status.OK, "application/json", bytes.inputStream(), bytes.size.toLong())
                    .apply { addHeader("ETag", etag) }
            }
        }
    }
}
