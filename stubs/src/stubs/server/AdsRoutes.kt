// Stand-in backend, the ad engine (AdManager's base URL, set through the system property
// TEST_RUNNER_SERVER_URL): from ads/ under the data directory it serves the slot-ad selector script
// (GET slots/v2/android/<appId>/adselector.js), ad packages with their index
// (GET ads/packages/<id>/<file>) and the MRAID script (GET mraid/<version>/mraid.js), all with an
// ETag and 304 for a matching If-None-Match. It hands out analytics user tokens
// (GET analytics-upload/v1/new-token?app_id=ID answers {"token"}) and takes event uploads
// (POST analytics-upload/v2/events with {"app_id", "user_token", "events": [...]}): 400 for a body
// without events, 401 for a token it did not hand out for that app, else 200 {"accepted": N}.
package stubs.server

import fi.iki.elonen.NanoHTTPD.Response
import fi.iki.elonen.NanoHTTPD.newFixedLengthResponse
import java.io.File
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONObject

object AdsRoutes {
    fun register(server: StubServer) {
        val dir = File(server.dataDir, "ads")
        val tokens = ConcurrentHashMap<String, String>() // token -> app id
        server.route("GET", "/slots/v2/android/[^/]+/adselector\\.js") { call -> StubServer.serveFile(call, File(dir, "adselector.js")) }
        server.route("GET", "/mraid/[^/]+/mraid\\.js") { call -> StubServer.serveFile(call, File(dir, "mraid.js")) }
        server.route("GET", "/ads/packages/(.+)") { call ->
            val root = File(dir, "packages").canonicalFile
            val file = File(root, call.match.groupValues[1]).canonicalFile
            if (!file.path.startsWith(root.path + File.separator)) StubServer.text(Response.Status.NOT_FOUND, "No file")
            else StubServer.serveFile(call, file)
        }
        server.route("GET", "/analytics-upload/v1/new-token") { call ->
            val appId = call.query["app_id"].orEmpty()
            if (appId.isEmpty()) return@route StubServer.text(Response.Status.BAD_REQUEST, "No app_id")
            val token = UUID.randomUUID().toString().also { tokens[it] = appId }
            newFixedLengthResponse(Response.Status.OK, "application/json", JSONObject().put("token", token).toString())
        }
        server.route("POST", "/analytics-upload/v2/events") { call ->
            val json = runCatching { JSONObject(String(call.body)) }.getOrNull()
            val events = json?.optJSONArray("events")
                ?: return@route StubServer.text(Response.Status.BAD_REQUEST, "No events")
            if (tokens[json.optString("user_token")] != json.optString("app_id")) {
                return@route StubServer.text(Response.Status.UNAUTHORIZED, "Unknown user token")
            }
            newFixedLengthResponse(Response.Status.OK, "application/json", JSONObject().put("accepted", events.length()).toString())
        }
    }
}
