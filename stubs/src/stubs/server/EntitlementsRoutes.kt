// Stand-in for the entitlements server: POST <any prefix>/entitlements with "Authorization: Bearer
// <JWT>" answers {"token": JWT} signed (HS256) with the server's own secret, whose entitlements are
// what entitlements/users.json holds for the bearer's "sub" (none for a user it doesn't list). A user
// marked "revoked" gets 401 with "richie-logout: 1"; a request with no readable subject gets a plain 401.
package stubs.server

import fi.iki.elonen.NanoHTTPD.Response.Status
import fi.iki.elonen.NanoHTTPD.newFixedLengthResponse
import java.io.File
import java.util.Base64
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import org.json.JSONArray
import org.json.JSONObject

object EntitlementsRoutes {
    private val base64 = Base64.getUrlEncoder().withoutPadding()

    fun register(server: StubServer) {
        server.route("POST", "(/.*)?/entitlements") { call ->
            val data = JSONObject(File(server.dataDir, "entitlements/users.json").readText())
            val sub = call.bearerSub ?: return@route StubServer.text(Status.UNAUTHORIZED, "No token")
            val user = data.getJSONObject("users").optJSONObject(sub) ?: JSONObject()
            if (user.optBoolean("revoked")) {
                return@route StubServer.text(Status.UNAUTHORIZED, "Revoked").apply { addHeader("richie-logout", "1") }
            }
            val now = System.currentTimeMillis() / 1000
            val payload = JSONObject().put("sub", sub).put("iat", now).put("exp", now + data.getLong("token_lifetime_seconds"))
                .put("entitlements", user.optJSONArray("entitlements") ?: JSONArray())
            val jwt = sign(data.getString("signing_secret"), payload)
            newFixedLengthResponse(Status.OK, "application/json", JSONObject().put("token", jwt).toString())
        }
    }

    /** A JWT of [payload] signed with HMAC-SHA256 under [secret]. */
    fun sign(secret: String, payload: JSONObject): String {
        val body = base64.encodeToString("""{"alg":"HS256","typ":"JWT"}""".toByteArray()) + "." + base64.encodeToString(payload.toString().toByteArray())
        val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(secret.toByteArray(), "HmacSHA256")) }
        return body + "." + base64.encodeToString(mac.doFinal(body.toByteArray()))
    }
}
