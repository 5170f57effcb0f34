// Stand-in backend, books, from books/library.json under the data directory (compositions: title
// and book ids; books: title, authors, "free" or the "product" that entitles to them, files).
//   GET /books/compositions/ID      {"id", "title", "books": [book ids]}
//   GET /books/metadata/ID          {"id", "title", "authors": [...]}
//   GET /books/access/ID            {"files": [URL paths]}: free books need no token; others a bearer
//                                   JWT (signature not checked) whose "entitlements" claim lists the
//                                   book's product or its id: else 401 without a token or with an
//                                   expired one ("exp"), 403 when not entitled
//   GET /books/files/ID/NAME        the file's text, with the same access rule
// Hosts: the appconfig's books_config points at data.richie.app.
package stubs.server

import fi.iki.elonen.NanoHTTPD.Response
import fi.iki.elonen.NanoHTTPD.newFixedLengthResponse
import java.io.File
import java.util.Base64
import org.json.JSONArray
import org.json.JSONObject

object BooksRoutes {
    private fun library(server: StubServer) = JSONObject(File(server.dataDir, "books/library.json").readText())

    /** Null when access is granted, else the refusal. */
    private fun refusal(call: StubServer.Call, id: String, book: JSONObject): Response? {
        if (book.optBoolean("free")) return null
        val token = call.header("Authorization")?.removePrefix("Bearer ")?.trim()
            ?: return StubServer.text(Response.Status.UNAUTHORIZED, "No token")
        val claims = try {
            JSONObject(String(Base64.getUrlDecoder().decode(token.split('.')[1].trimEnd('=')), Charsets.UTF_8))
        } catch (e: Exception) {
            JSONObject()
        }
        if (claims.has("exp") && claims.getLong("exp") < System.currentTimeMillis() / 1000) {
            return StubServer.text(Response.Status.UNAUTHORIZED, "Token expired")
        }
        val entitlements = claims.optJSONArray("entitlements") ?: JSONArray()
        val entitled = (0 until entitlements.length()).map { entitlements.optString(it) }.any { it == book.optString("product") || it == id }
        return if (entitled) null else StubServer.text(Response.Status.FORBIDDEN, "Not entitled")
    }

    private fun json(body: JSONObject) = newFixedLengthResponse(Response.Status.OK, "application/json", body.toString())

    fun register(server: StubServer) {
        server.route("GET", "/books/compositions/([^/]+)") { call ->
            val id = call.match.groupValues[1]
            val composition = library(server).getJSONObject("compositions").optJSONObject(id)
                ?: return@route StubServer.text(Response.Status.NOT_FOUND, "No such composition")
            json(JSONObject().put("id", id).put("title", composition.optString("title")).put("books", composition.getJSONArray("books")))
        }
        server.route("GET", "/books/metadata/([^/]+)") { call ->
            val id = call.match.groupValues[1]
            val book = library(server).getJSONObject("books").optJSONObject(id)
                ?: return@route StubServer.text(Response.Status.NOT_FOUND, "No such book")
            json(JSONObject().put("id", id).put("title", book.optString("title")).put("authors", book.optJSONArray("authors") ?: JSONArray()))
        }
        server.route("GET", "/books/access/([^/]+)") { call ->
            val id = call.match.groupValues[1]
            val book = library(server).getJSONObject("books").optJSONObject(id)
                ?: return@route StubServer.text(Response.Status.NOT_FOUND, "No such book")
            refusal(call, id, book)?.let { return@route it }
            val files = book.optJSONObject("files")?.keys()?.asSequence()?.map { "/books/files/$id/$it" }?.toList().orEmpty()
            json(JSONObject().put("files", JSONArray(files)))
        }
        server.route("GET", "/books/files/([^/]+)/([^/]+)") { call ->
            val id = call.match.groupValues[1]
            val book = library(server).getJSONObject("books").optJSONObject(id) ?: return@route null
            val text = book.optJSONObject("files")?.optString(call.match.groupValues[2], null) ?: return@route null
            refusal(call, id, book) ?: newFixedLengthResponse(Response.Status.OK, "text/plain", text)
        }
    }
}
