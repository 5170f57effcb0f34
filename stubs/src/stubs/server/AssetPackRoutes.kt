// Stand-in backend, asset packs: for every directory assetpacks/NAME under the data directory,
// GET /assetpacks/NAME/manifest.json answers the manifest that richiefetch's ManifestParser reads,
// made from the files found there ({"files": [{"path", "size", "sha256"}]}), and
// GET /assetpacks/NAME/PATH answers a file (with Range and ETag support).
package stubs.server

import fi.iki.elonen.NanoHTTPD.Response
import fi.iki.elonen.NanoHTTPD.newFixedLengthResponse
import java.io.File
import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject

object AssetPackRoutes {
    fun register(server: StubServer) {
        server.route("GET", "/assetpacks/([^/]+)/manifest\\.json") { call ->
            val root = File(server.dataDir, "assetpacks/" + call.match.groupValues[1])
            if (!root.isDirectory) return@route null
            val files = JSONArray()
            root.walkTopDown().filter { it.isFile }.sortedBy { it.path }.forEach { file ->
                files.put(JSONObject()
                    .put("path", file.relativeTo(root).invariantSeparatorsPath)
                    .put("size", file.length())
                    .put("sha256", MessageDigest.getInstance("SHA-256").digest(file.readBytes()).joinToString("") { "%02x".format(it) }))
            }
            newFixedLengthResponse(Response.Status.OK, "application/json", JSONObject().put("files", files).toString())
        }
        server.route("GET", "/assetpacks/([^/]+)/(.+)") { call ->
            val root = File(server.dataDir, "assetpacks/" + call.match.groupValues[1]).canonicalFile
            val file = File(root, call.match.groupValues[2]).canonicalFile
            if (!file.path.startsWith(root.path + File.separator)) null else StubServer.serveFile(call, file)
        }
    }
}
