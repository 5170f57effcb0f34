package fi.selbenix.maggio.library.entitlements

import org.json.JSONObject

import java.util.Base64

/**
 * Reads the payload of a JSON web token without verifying its signature (the entitlements server
 * signs it and checks it again). A token that can't be read has no subject and no entitlements.
 */
class Jwt(val jwt: String) {
    /** The payload's JSON text, or null when the token can't be decoded. */
    val payloadJson: String? = try {
        String(Base64.getUrlDecoder().decode(jwt.split('.')[1].trimEnd('=')), Charsets.UTF_8)
    } catch (e: Exception) {
        null
    }

    private val payload: JSONObject? = payloadJson?.let { json -> try { JSONObject(json) } catch (e: Exception) { null } }

    val sub: String? = payload?.opt("sub") as? String

    val entitlements: List<String> = payload?.optJSONArray("entitlements")?.let { array ->
        (0 until array.length()).mapNotNull { array.optString(it, null) }
    } ?: listOf()

    companion object {
        fun payload(raw: String): JSONObject? = Jwt(raw).payload
    }
}
