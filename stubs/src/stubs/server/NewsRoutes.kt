// Stand-in backend, news: made from the files under news/ in the data directory.
//   GET /news/feeds/NAME.json      the feed feeds/NAME.json with every article id in its "articles"
//                                  replaced by that article's list entry (articles/ID.json without the
//                                  HTML, photos and assets, plus its content_hash); other entries
//                                  (e.g. {"layout": "ad", ...}) pass as they are. ETag of the result,
//                                  304 for a matching If-None-Match.
//   GET /news/lists/LIST.json      the signed-in user's feed of list LIST (see ListRoutes, by the bearer
//                                  JWT's sub; without one, an empty feed: a user who isn't signed in has
//                                  no saved articles): the list's articles as list entries.
//   GET /news/search?q=TEXT        a feed of the articles whose title contains TEXT (any case).
//   GET /news/articles/ID[?content_hash=H]  the whole article with its content_hash; 404 when H is not
//                                  the article's current hash.
//   GET /news/assets/PATH          a file of assets/.
// An article's content_hash is made from its file, so it changes whenever the file does.
package stubs.server

import fi.iki.elonen.NanoHTTPD.Response
import fi.iki.elonen.NanoHTTPD.newFixedLengthResponse
import java.io.File
import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject

object NewsRoutes {
    private val heavyFields = listOf("content_html_document", "photos", "assets")

    fun register(server: StubServer) {
        val root = File(server.dataDir, "news")

        server.route("GET", "/news/feeds/([^/]+)\\.json") { call ->
            val file = File(root, "feeds/${call.match.groupValues[1]}.json")
            if (!file.isFile) return@route null
            val feed = JSONObject(file.readText())
            val entries = feed.optJSONArray("articles") ?: JSONArray()
            val items = JSONArray()
            for (i in 0 until entries.length()) {
                when (val entry = entries.get(i)) {
                    is String -> article(root, entry)?.let { items.put(listEntry(it)) }
                    else -> items.put(entry)
                }
            }
            json(call, feed.put("articles", items))
        }

        server.route("GET", "/news/lists/([^/]+)\\.json") { call ->
            val user = call.bearerSub?.let { ListRoutes.lists[it] }
            val ids = user?.let { synchronized(it) { it[call.match.groupValues[1]]?.keys?.toList() } }.orEmpty()
            val items = JSONArray(ids.mapNotNull { id -> article(root, id)?.let { listEntry(it) } })
            json(call, JSONObject().put("section", JSONObject().put("name", "Saved articles")).put("articles", items))
        }

        server.route("GET", "/news/search") { call ->
            val text = call.query["q"].orEmpty().lowercase()
            val items = JSONArray()
            File(root, "articles").listFiles { f -> f.extension == "json" }.orEmpty().sortedBy { it.name }.forEach { file ->
                val article = article(root, file.nameWithoutExtension) ?: return@forEach
                if (text.isNotEmpty() && article.optString("title").lowercase().contains(text)) items.put(listEntry(article))
            }
            json(call, JSONObject().put("section", JSONObject().put("name", "Search")).put("articles", items))
        }

        server.route("GET", "/news/articles/([^/]+)") { call ->
            val article = article(root, call.match.groupValues[1])
                ?: return@route StubServer.text(Response.Status.NOT_FOUND, "No article ${call.match.groupValues[1]}")
            val hash = call.query["content_hash"]
            if (hash != null && hash != article.getString("content_hash")) {
                return@route StubServer.text(Response.Status.NOT_FOUND, "No version $hash of ${call.match.groupValues[1]}")
            }
            json(call, article)
        }

        server.route("GET", "/news/assets/(.+)") { call ->
            val base = File(root, "assets").canonicalFile
            val file = File(base, call.match.groupValues[1]).canonicalFile
            if (!file.path.startsWith(base.path + File.separator)) return@route null
            StubServer.serveFile(call, file)
        }
    }

    /** The article of articles/ID.json with its content_hash, or null. */
    private fun article(root: File, id: String): JSONObject? {
        if (id.contains('/') || id.startsWith(".")) return null
        val file = File(root, "articles/$id.json")
        if (!file.isFile) return null
        val bytes = file.readBytes()
        val hash = MessageDigest.getInstance("SHA-256").digest(bytes).take(8).joinToString("") { "%02x".format(it) }
        return JSONObject(String(bytes, Charsets.UTF_8)).put("id", id).put("content_hash", hash)
    }

    private fun listEntry(article: JSONObject): JSONObject =
        JSONObject(article.toString()).also { entry -> heavyFields.forEach { entry.remove(it) } }

    private fun json(call: StubServer.Call, value: JSONObject): Response {
        val bytes = value.toString().toByteArray()
        val etag = StubServer.etagOf(bytes)
        if (call.header("If-None-Match")?.split(",")?.any { it.trim() == etag } == true) {
            return newFixedLengthResponse(Response.Status.NOT_MODIFIED, "application/json", "").apply { addHeader("ETag", etag) }
        }
        return newFixedLengthResponse(Response.Status.OK, "application/json", bytes.inputStream(), bytes.size.toLong())
            .apply { addHeader("ETag", etag) }
    }
}
