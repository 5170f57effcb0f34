// Stand-in backend, push registration: POST /push/register with the app's registration JSON
// (firebase_registration_id, topics, app_install_id, ...) keeps the token's topics in
// [registrations] (an empty topic list removes the token) and answers 200 "{}".
package stubs.server

import fi.iki.elonen.NanoHTTPD.Response
import fi.iki.elonen.NanoHTTPD.newFixedLengthResponse
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONObject

object PushRoutes {
    /** Topics by registered token. */
    val registrations = ConcurrentHashMap<String, List<String>>()

    fun register(server: StubServer) {
        server.route("POST", "/push/register") { call ->
            val json = runCatching { JSONObject(String(call.body)) }.getOrNull()
                ?: return@route StubServer.text(Response.Status.BAD_REQUEST, "Not JSON")
            val token = json.optString("firebase_registration_id").takeIf { it.isNotEmpty() }
                ?: return@route StubServer.text(Response.Status.BAD_REQUEST, "No token")
            val topics = json.optJSONArray("topics")?.let { array -> List(array.length()) { array.getString(it) } }.orEmpty()
            if (topics.isEmpty()) registrations.remove(token) else registrations[token] = topics
            newFixedLengthResponse(Response.Status.OK, "application/json", "{}")
        }
    }
}
