// Stand-in backend, e-edition page bookmarks: each user's bookmarks, kept in memory, by the "sub" of
// the bearer JWT (its signature is not checked; without a token with a sub: 401).
//   GET    /bookmarks/v1   {"bookmarks": [{"id", "issue_uuid", "page_number", "description"}, ...]}
//   POST   /bookmarks/v1   adds {"issue_uuid", "page_number", "description"}
//   DELETE /bookmarks/v1   removes each of {"deletions": [{"issue_uuid", "page_number"}, ...]}
package stubs.server

import fi.iki.elonen.NanoHTTPD.Response
import fi.iki.elonen.NanoHTTPD.newFixedLengthResponse
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject

object BookmarksRoutes {
    /** sub -> bookmarks in the order added. */
    val bookmarks = ConcurrentHashMap<String, MutableList<JSONObject>>()

    fun register(server: StubServer) {
        server.route(null, "/bookmarks/v1/?") { call ->
            val sub = call.bearerSub ?: return@route StubServer.text(Response.Status.UNAUTHORIZED, "No user")
            val user = bookmarks.getOrPut(sub) { mutableListOf() }
            synchronized(user) {
                val body = call.body.takeIf { it.isNotEmpty() }?.let { JSONObject(String(it, Charsets.UTF_8)) }
                fun JSONObject.key() = optString("issue_uuid") to optInt("page_number")
                when (call.method) {
                    "GET" -> {}
                    "POST" -> {
                        val added = body ?: return@route StubServer.text(Response.Status.BAD_REQUEST, "No bookmark")
                        user.removeAll { it.key() == added.key() }
                        user += added.put("id", UUID.randomUUID().toString())
                    }
                    "DELETE" -> {
                        val deletions = body?.optJSONArray("deletions") ?: JSONArray()
                        val keys = (0 until deletions.length()).map { deletions.getJSONObject(it).key() }.toSet()
                        user.removeAll { it.key() in keys }
                    }
                    else -> return@route null
                }
                newFixedLengthResponse(Response.Status.OK, "application/json", JSONObject().put("bookmarks", JSONArray(user)).toString())
            }
        }
    }
}
