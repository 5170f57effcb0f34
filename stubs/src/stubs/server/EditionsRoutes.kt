// Stand-in backend, e-editions, from editions/catalog.json under the data directory (editions of
// each organisation: catalog fields, page count, table-of-contents articles, links, crosswords, the
// issue's ad slot "ad_slot", the pages "no_ads_after" with no ad after them, and pages whose thumbnail
// holds PNG bytes instead of AVIF). Page thumbnails are AVIF made by avifenc.
// Catalog files and packages are made at first use (catalogs with Android's SQLite, so the server
// must run inside Robolectric) and kept in a temporary directory.
//   GET /catalog/ORG.sqlite3                       the catalog (application/vnd.sqlite3): tables
//                                                  issues, issues_ext (description) and metadata
//                                                  (issues_hash, generation)
//   GET /catalog/ORG.sqlite3/diff/HASH?generation  a diff (application/x-richie-sqlite-diff): SQL
//                                                  lines; empty when HASH is the current hash,
//                                                  else the whole content replaced
//   GET /covers/UUID.png                           the cover, a plain PNG of cover_width x cover_height
//   GET /metadata/UUID.json?accepted_variants=...  package URLs, lengths and (issue package) hex key
//                                                  and IV. Free editions need no token; others a
//                                                  bearer JWT (signature not checked) whose
//                                                  "entitlements" claim lists "ORG/PRODUCT" or the
//                                                  UUID: else 403, 401 when its "exp" has passed.
//   GET /packages/UUID/issue.tar.enc               the issue tar, AES/CBC/NoPadding encrypted
//   GET /packages/UUID/cover.tar                   the cover tar (plain)
// Hosts: the URLs use editions.richie.app (see editionsAppconfig()).
package stubs.server

import android.database.sqlite.SQLiteDatabase
import android.graphics.Bitmap
import fi.iki.elonen.NanoHTTPD.Response
import fi.iki.elonen.NanoHTTPD.newFixedLengthResponse
import fi.selbenix.editions.reader.rendering.MDFPageRenderer
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.security.MessageDigest
import java.util.Base64
import java.util.UUID
import java.util.zip.GZIPOutputStream
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import javax.imageio.ImageIO
import org.apache.commons.compress.archivers.tar.TarArchiveEntry
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream
import org.json.JSONArray
import org.json.JSONObject

object EditionsRoutes {
    const val HOST = "editions.richie.app"
    private const val BASE = "https://$HOST"
    const val COVER_WIDTH = 600
    const val COVER_HEIGHT = 800

    private val workDir: File by lazy { File(System.getProperty("java.io.tmpdir"), "stub-editions-${ProcessHandle.current().pid()}").apply { mkdirs() } }

    /** The appconfig keys the Editions SDK reads, pointing at these routes. */
    fun editionsAppconfig(organizations: List<String> = listOf("stand-in")): JSONObject = JSONObject()
        .put("epaper_ad_placement_mode", JSONObject.NULL)
        .put("key", JSONObject.NULL)
        .put("iv", JSONObject.NULL)
        .put("editions_issue_metadata_url", "$BASE/metadata")
        .put("editions_issue_list_url", JSONObject.NULL)
        .put("editions_issue_list_url_template", "$BASE/catalog/{{org}}.json")
        .put("editions_orgs", JSONArray(organizations))
        .put("editions_enable_crosswords", true)
        .put("analytics_include_pageview_duration", true)
        .put("editions_analytics_configuration", JSONObject.NULL)
        .put("enable_editions_reader", true)
        .put("crosswords_interactive_reminders_limit", 3)

    class Edition(val organization: String, val json: JSONObject) {
        val uuid: String get() = json.getString("uuid")
        val productTag: String get() = "$organization/${json.getString("product_tag")}"
        val isFree: Boolean get() = json.optBoolean("is_free")
        private val digest = MessageDigest.getInstance("SHA-256").digest("edition-key:$uuid".toByteArray())
        val keyHex: String get() = digest.copyOfRange(0, 16).hex()
        val ivHex: String get() = digest.copyOfRange(16, 32).hex()
    }

    private fun ByteArray.hex() = joinToString("") { "%02x".format(it) }

    fun catalog(server: StubServer): JSONObject = JSONObject(File(server.dataDir, "editions/catalog.json").readText())

    fun editions(server: StubServer): List<Edition> {
        val organizations = catalog(server).getJSONObject("organizations")
        return organizations.keys().asSequence().flatMap { org ->
            val list = organizations.getJSONArray(org)
            (0 until list.length()).map { Edition(org, list.getJSONObject(it)) }
        }.toList()
    }

    private fun insertStatements(editions: List<Edition>): List<Pair<String, Array<Any?>>> = editions.flatMap { e ->
        val j = e.json
        listOf(
            "INSERT INTO issues (uuid, name, product_tag, product_name, org_tag, published_at, cover_url, cover_width, cover_height, package_version, metadata_version, is_free) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)" to arrayOf<Any?>(
                e.uuid, j.getString("name"), j.getString("product_tag"), j.getString("product_name"), e.organization,
                j.getString("published_at"), "$BASE/covers/${e.uuid}.png", COVER_WIDTH, COVER_HEIGHT,
                j.optInt("package_version", 1), j.optInt("metadata_version", 1), if (e.isFree) 1 else 0,
            ),
            "INSERT INTO issues_ext (uuid, description) VALUES (?,?)" to arrayOf<Any?>(e.uuid, j.optString("description")),
        )
    }

    private val schema = listOf(
        "CREATE TABLE IF NOT EXISTS issues (uuid TEXT PRIMARY KEY, name TEXT, product_tag TEXT, product_name TEXT, org_tag TEXT, published_at TEXT, cover_url TEXT, cover_width INTEGER, cover_height INTEGER, package_version INTEGER, metadata_version INTEGER, is_free INTEGER)",
        "CREATE TABLE IF NOT EXISTS issues_ext (uuid TEXT PRIMARY KEY, description TEXT)",
        "CREATE TABLE IF NOT EXISTS metadata (key TEXT PRIMARY KEY, value TEXT)",
    )

    private fun hashOf(editions: List<Edition>): String =
        MessageDigest.getInstance("SHA-256").digest(editions.joinToString("\n") { it.json.toString() }.toByteArray()).copyOfRange(0, 10).hex()

    /** SQL literal of a value, for the text diff (the diff is SQL by its format). */
    private fun literal(value: Any?): String = when (value) {
        null -> "NULL"
        is Number -> value.toString()
        else -> "'" + value.toString().replace("'", "''") + "'"
    }

    @Synchronized
    private fun catalogFile(server: StubServer, organization: String): File? {
        val editions = editions(server).filter { it.organization == organization }
        if (editions.isEmpty()) return null
        val generation = catalog(server).optString("generation", "1")
        val file = File(workDir, "$organization-${hashOf(editions)}-$generation.sqlite3")
        if (file.isFile) return file
        val database = SQLiteDatabase.openOrCreateDatabase(file, null)
        try {
            schema.forEach { database.execSQL(it) }
            insertStatements(editions).forEach { (sql, args) -> database.execSQL(sql, args) }
            database.execSQL("INSERT INTO metadata (key, value) VALUES (?, ?)", arrayOf("issues_hash", hashOf(editions)))
            database.execSQL("INSERT INTO metadata (key, value) VALUES (?, ?)", arrayOf("generation", generation))
        } finally {
            database.close()
        }
        return file
    }

    private fun png(width: Int, height: Int, seed: String): ByteArray {
        val image = BufferedImage(width, height, BufferedImage.TYPE_INT_RGB)
        val graphics = image.createGraphics()
        graphics.color = Color(seed.hashCode() or 0x404040)
        graphics.fillRect(0, 0, width, height)
        graphics.dispose()
        return ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
    }

    /** A page's thumbnail: its stand-in render at 90 x 120, encoded by avifenc (libavif-bin). */
    private fun avifThumbnail(page: Int): ByteArray {
        val empty = ByteArray(0)
        val image = MDFPageRenderer.renderPage("$page\n".byteInputStream(), empty.inputStream(), empty.inputStream(), "", 90, 120, false)!!
        val png = File.createTempFile("thumb", ".png", workDir).apply { outputStream().use { image.compress(Bitmap.CompressFormat.PNG, 100, it) } }
        val avif = File(workDir, png.nameWithoutExtension + ".avif")
        val process = ProcessBuilder("avifenc", "--lossless", png.path, avif.path).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start()
        check(process.waitFor() == 0) { "avifenc failed" }
        return avif.readBytes()
    }

    private fun tar(entries: List<Pair<String, ByteArray>>): ByteArray {
        val out = ByteArrayOutputStream()
        TarArchiveOutputStream(out).use { tar ->
            entries.forEach { (name, bytes) ->
                tar.putArchiveEntry(TarArchiveEntry(name).apply { size = bytes.size.toLong() })
                tar.write(bytes)
                tar.closeArchiveEntry()
            }
        }
        return out.toByteArray()
    }

    private fun gzip(text: String): ByteArray = ByteArrayOutputStream().also { GZIPOutputStream(it).use { gz -> gz.write(text.toByteArray()) } }.toByteArray()

    fun pageId(edition: Edition, page: Int): UUID = UUID.nameUUIDFromBytes("${edition.uuid}/page/$page".toByteArray())

    /** The issue package as the reader reads it: issue.json and the files of each page. */
    private fun issueTar(edition: Edition): ByteArray {
        val j = edition.json
        val pageCount = j.optInt("pages", 4)
        fun perPage(key: String) = (0 until (j.optJSONArray(key)?.length() ?: 0)).map { j.getJSONArray(key).getJSONObject(it) }.associateBy { it.getInt("page") }
        val articles = perPage("articles")
        val links = perPage("links")
        val crosswords = perPage("crosswords")
        val pngThumbnails = perPage("png_thumbnails")
        val noAdsAfter = j.optJSONArray("no_ads_after")?.let { a -> (0 until a.length()).map { a.getInt(it) } }.orEmpty()
        val files = mutableListOf<Pair<String, ByteArray>>()
        val pages = JSONArray()
        for (page in 1..pageCount) {
            files += "pages/$page.mdf" to "$page\n".toByteArray()
            files += "pages/$page.bms" to ByteArray(16) { page.toByte() }
            files += "pages/$page.txs" to "Page $page of ${j.getString("name")}".toByteArray()
            files += "thumbs/$page.avif" to if (page in pngThumbnails) png(64, 90, "${edition.uuid}/$page") else avifThumbnail(page)
            val pageJson = JSONObject()
                .put("id", pageId(edition, page).toString()).put("number", page).put("analytics_id", "p$page")
                .put("mdf", "pages/$page.mdf").put("bitmap_store", "pages/$page.bms").put("text_store", "pages/$page.txs")
                .put("thumbnail", "thumbs/$page.avif")
            articles[page]?.let { pageJson.put("title", it.getString("title")).put("kicker", it.optString("kicker")) }
            if (page in noAdsAfter) pageJson.put("no_ads_after", true)
            if (page in links || page in crosswords) {
                val content = JSONObject()
                links[page]?.let { content.put("links", JSONArray().put(JSONObject().put("r", it.getJSONArray("rect")).put("u", it.getString("url")))) }
                crosswords[page]?.let { content.put("feat", JSONObject().put("crosswords", JSONObject().put("cells", it.getJSONArray("cells")))) }
                files += "content/$page.json.gz" to gzip(content.toString())
                pageJson.put("content_data", "content/$page.json.gz")
            }
            pages.put(pageJson)
        }
        val manifest = JSONObject().put("id", edition.uuid).put("title", j.getString("name")).put("max_zoom_factor", 4)
            .put("page_size", JSONArray(listOf(COVER_WIDTH, COVER_HEIGHT))).put("original_page_size", JSONArray(listOf(612, 816)))
            .put("pages", pages).put("ad_slot", j.opt("ad_slot"))
        return tar(listOf("issue.json" to manifest.toString().toByteArray()) + files)
    }

    private fun encrypt(bytes: ByteArray, edition: Edition): ByteArray = Cipher.getInstance("AES/CBC/NoPadding").run {
        init(Cipher.ENCRYPT_MODE, SecretKeySpec(hexBytes(edition.keyHex), "AES"), IvParameterSpec(hexBytes(edition.ivHex)))
        doFinal(bytes)
    }

    private fun hexBytes(hex: String) = ByteArray(hex.length / 2) { hex.substring(it * 2, it * 2 + 2).toInt(16).toByte() }

    @Synchronized
    fun packageFile(server: StubServer, edition: Edition, name: String): File {
        val file = File(workDir, "${edition.uuid}-${edition.json.optInt("package_version", 1)}-$name")
        if (!file.isFile) {
            val bytes = when (name) {
                "issue.tar.enc" -> encrypt(issueTar(edition), edition)
                else -> tar(listOf("cover.png" to png(COVER_WIDTH, COVER_HEIGHT, edition.uuid)))
            }
            file.writeBytes(bytes)
        }
        return file
    }

    private fun claims(call: StubServer.Call): JSONObject? {
        val token = call.header("Authorization")?.removePrefix("Bearer ")?.trim() ?: return null
        return try {
            // Only the payload part of the token is Base64url-decoded. JWT validation would reject
            // a token it cannot parse, but here one that fails, for example one with no dot,
            // yields an empty claims object instead. With no "exp" and no "entitlements", the
            // metadata route then answers 403.
            JSONObject(String(Base64.getUrlDecoder().decode(token.split('.')[1].trimEnd('=')), Charsets.UTF_8))
        } catch (e: Exception) {
            JSONObject()
        }
    }

    fun register(server: StubServer) {
        server.route("GET", "/catalog/([^/]+)\\.sqlite3") { call ->
            val file = catalogFile(server, call.match.groupValues[1]) ?: return@route StubServer.text(Response.Status.NOT_FOUND, "No such organisation")
            StubServer.serveFile(call, file, "application/vnd.sqlite3")
        }
        server.route("GET", "/catalog/([^/]+)\\.sqlite3/diff/([^/]+)") { call ->
            val organization = call.match.groupValues[1]
            val editions = editions(server).filter { it.organization == organization }
            if (editions.isEmpty()) return@route StubServer.text(Response.Status.NOT_FOUND, "No such organisation")
            val generation = catalog(server).optString("generation", "1")
            val diff = if (call.match.groupValues[2] == hashOf(editions) && call.query["generation"] == generation) {
                ""
            } else {
                (listOf("DELETE FROM issues", "DELETE FROM issues_ext") +
                    insertStatements(editions).map { (sql, args) -> args.fold(sql) { s, a -> s.replaceFirst("?", literal(a)) } } +
                    listOf(
                        "UPDATE metadata SET value = ${literal(hashOf(editions))} WHERE key = 'issues_hash'",
                        "UPDATE metadata SET value = ${literal(generation)} WHERE key = 'generation'",
                    )).joinToString("\n")
            }
            val bytes = diff.toByteArray(Charsets.UTF_8)
            newFixedLengthResponse(Response.Status.OK, "application/x-richie-sqlite-diff", bytes.inputStream(), bytes.size.toLong())
        }
        server.route("GET", "/covers/([0-9a-f-]+)\\.png") { call ->
            editions(server).firstOrNull { it.uuid == call.match.groupValues[1] } ?: return@route null
            val bytes = png(COVER_WIDTH, COVER_HEIGHT, call.match.groupValues[1])
            newFixedLengthResponse(Response.Status.OK, "image/png", bytes.inputStream(), bytes.size.toLong())
        }
        server.route("GET", "/metadata/([0-9a-f-]+)\\.json") { call ->
            val edition = editions(server).firstOrNull { it.uuid == call.match.groupValues[1] }
                ?: return@route StubServer.text(Response.Status.NOT_FOUND, "No such edition")
            if (!edition.isFree) {
                val claims = claims(call) ?: return@route StubServer.text(Response.Status.BAD_REQUEST, "No token")
                if (claims.has("exp") && claims.getLong("exp") < System.currentTimeMillis() / 1000) {
                    return@route StubServer.text(Response.Status.UNAUTHORIZED, "Token expired")
                }
                val entitlements = claims.optJSONArray("entitlements") ?: JSONArray()
                val entitled = (0 until entitlements.length()).map { entitlements.optString(it) }.any { it == edition.productTag || it == edition.uuid }
                if (!entitled) return@route StubServer.text(Response.Status.FORBIDDEN, "Not entitled")
            }
            val issue = packageFile(server, edition, "issue.tar.enc")
            val cover = packageFile(server, edition, "cover.tar")
            val variant = call.query["accepted_variants"]?.split(",")?.firstOrNull()
            val body = JSONObject()
                .put("variant", variant ?: JSONObject.NULL)
                .put("package", JSONObject().put("url", "$BASE/packages/${edition.uuid}/issue.tar.enc").put("length", issue.length())
                    .put("version", edition.json.optInt("package_version", 1)).put("encrypted", true)
                    .put("key", edition.keyHex).put("iv", edition.ivHex))
                .put("cover_package", JSONObject().put("url", "$BASE/packages/${edition.uuid}/cover.tar").put("length", cover.length())
                    .put("version", edition.json.optInt("metadata_version", 1)))
            newFixedLengthResponse(Response.Status.OK, "application/json", body.toString())
        }
        server.route("GET", "/packages/([0-9a-f-]+)/(issue\\.tar\\.enc|cover\\.tar)") { call ->
            val edition = editions(server).firstOrNull { it.uuid == call.match.groupValues[1] } ?: return@route null
            StubServer.serveFile(call, packageFile(server, edition, call.match.groupValues[2]), "application/octet-stream")
        }
    }
}
