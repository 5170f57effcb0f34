// Stand-in for an OAuth2 sign-in service (authorization code with PKCE). GET <prefix>/oauth2/authorize
// signs in the account of login/accounts.json named by "login_hint" (the first one otherwise) for a
// client listed there and redirects (302) to redirect_uri with a fresh code and the caller's state.
// POST <prefix>/oauth2/token exchanges a code once, only when SHA-256 of code_verifier matches the
// S256 code_challenge it was given for, and refresh tokens; codes and tokens are numbered per server and
// last as long as the data file's "expires_in" says for the grant. An id_token carries sub and name.
package stubs.server

import fi.iki.elonen.NanoHTTPD.Response.Status
import fi.iki.elonen.NanoHTTPD.newFixedLengthResponse
import java.io.File
import java.net.URLDecoder
import java.net.URLEncoder
import java.security.MessageDigest
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONObject

object LoginRoutes {
    private val base64 = Base64.getUrlEncoder().withoutPadding()

    private class Grant(val challenge: String, val clientId: String, val redirect: String, val account: JSONObject)

    fun register(server: StubServer) {
        val codes = ConcurrentHashMap<String, Grant>()
        val refreshTokens = ConcurrentHashMap<String, JSONObject>()
        val issued = mapOf("code" to AtomicInteger(), "access" to AtomicInteger(), "refresh" to AtomicInteger())
        fun next(kind: String) = kind + "-" + issued.getValue(kind).incrementAndGet()
        fun data() = JSONObject(File(server.dataDir, "login/accounts.json").readText())
        fun badRequest(error: String) = newFixedLengthResponse(Status.BAD_REQUEST, "application/json", JSONObject().put("error", error).toString())

        server.route("GET", "(/.*)?/oauth2/authorize") { call ->
            val data = data()
            val q = call.query
            val clientId = q["client_id"]
            val redirect = q["redirect_uri"]
            if (clientId == null || (0 until data.getJSONArray("clients").length()).none { data.getJSONArray("clients").getString(it) == clientId })
                return@route badRequest("unauthorized_client")
            if (redirect == null || q["response_type"] != "code" || q["code_challenge_method"] != "S256" || q["code_challenge"].isNullOrEmpty())
                return@route badRequest("invalid_request")
            val accounts = data.getJSONArray("accounts")
            val account = (0 until accounts.length()).map { accounts.getJSONObject(it) }
                .let { list -> list.firstOrNull { it.getString("sub") == q["login_hint"] } ?: list.first() }
            val code = next("code")
            codes[code] = Grant(q["code_challenge"]!!, clientId, redirect, account)
            val location = redirect + (if ('?' in redirect) "&" else "?") + "code=" + code +
                (q["state"]?.let { "&state=" + URLEncoder.encode(it, "UTF-8") } ?: "")
            newFixedLengthResponse(FOUND, "text/plain", "").apply { addHeader("Location", location) }
        }

        server.route("POST", "(/.*)?/oauth2/token") { call ->
            val form = String(call.body).split("&").filter { it.isNotEmpty() }
                .associate { URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
            val grantType = form["grant_type"]
            val account = when (grantType) {
                "authorization_code" -> codes.remove(form["code"].orEmpty())
                    ?.takeIf { it.clientId == form["client_id"] && it.redirect == form["redirect_uri"] && it.challenge == challenge(form["code_verifier"].orEmpty()) }?.account
                "refresh_token" -> refreshTokens[form["refresh_token"].orEmpty()]
                else -> return@route badRequest("unsupported_grant_type")
            } ?: return@route badRequest("invalid_grant")
            val answer = JSONObject().put("access_token", next("access")).put("token_type", "Bearer")
                .put("expires_in", data().getJSONObject("expires_in").getLong(grantType))
            if (grantType == "authorization_code") {
                val refresh = next("refresh")
                refreshTokens[refresh] = account
                answer.put("refresh_token", refresh).put("id_token", base64.encodeToString("""{"alg":"none"}""".toByteArray()) + "." +
                    base64.encodeToString(JSONObject().put("sub", account.getString("sub")).put("name", account.getString("name")).toString().toByteArray()) + ".")
            }
            newFixedLengthResponse(Status.OK, "application/json", answer.toString())
        }
    }

    private fun challenge(verifier: String) = base64.encodeToString(MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray()))
}

/** NanoHTTPD names no 302, which OAuth2 redirects use. */
private val FOUND = object : fi.iki.elonen.NanoHTTPD.Response.IStatus {
    override fun getDescription() = "302 Found"
    override fun getRequestStatus() = 302
}
