// Stand-in backend, bookshelf lists (saved articles): the lists of each user, kept in memory, by the
// "sub" of the bearer JWT (its signature is not checked; without a token with a sub: 401).
//   GET    /lists/v1                   {"data": {"LIST": [{"id": ...}, ...], ...}}
//   PUT    /lists/v1/LIST/ITEM         adds ITEM (an optional body {"properties": {...}} is kept)
//   DELETE /lists/v1/LIST/ITEM         removes ITEM
package stubs.server

import fi.iki.elonen.NanoHTTPD.Response
import fi.iki.elonen.NanoHTTPD.newFixedLengthResponse
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject

object ListRoutes {
    /** sub -> list id -> item id -> properties. */
    val lists = ConcurrentHashMap<String, MutableMap<String, LinkedHashMap<String, JSONObject>>>()

    fun register(server: StubServer) {
        server.route("GET", "/lists/v1/?") { call ->
            val user = userLists(call) ?: return@route unauthorized()
            val data = JSONObject()
            synchronized(user) {
                user.forEach { (listId, items) ->
                    data.put(listId, JSONArray(items.map { (id, properties) -> JSONObject().put("id", id).put("properties", properties) }))
                }
            }
            newFixedLengthResponse(Response.Status.OK, "application/json", JSONObject().put("data", data).toString())
        }
        server.route(null, "/lists/v1/([^/]+)/([^/]+)") { call ->
            val user = userLists(call) ?: return@route unauthorized()
            val (listId, itemId) = call.match.destructured
            synchronized(user) {
                when (call.method) {
                    "PUT" -> {
                        val properties = call.body.takeIf { it.isNotEmpty() }?.let { JSONObject(String(it, Charsets.UTF_8)).optJSONObject("properties") }
                        user.getOrPut(listId) { LinkedHashMap() }[itemId] = properties ?: JSONObject()
                    }
                    "DELETE" -> user[listId]?.remove(itemId)
                    else -> return@route null
                }
            }
            newFixedLengthResponse(Response.Status.OK, "application/json", "{}")
        }
    }

    private fun userLists(call: StubServer.Call): MutableMap<String, LinkedHashMap<String, JSONObject>>? {
        val sub = call.bearerSub ?: return null
        return lists.getOrPut(sub) { ConcurrentHashMap() }
    }

    private fun unauthorized(): Response = StubServer.text(Response.Status.UNAUTHORIZED, "No user")
}
