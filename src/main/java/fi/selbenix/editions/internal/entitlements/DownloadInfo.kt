package fi.selbenix.editions.internal.entitlements

import java.net.URL
import org.json.JSONObject

/**
 * Where the packages of an edition are. The issue package is AES/CBC encrypted when [key] and
 * [iv] (hex) are given.
 */
internal data class DownloadInfo(
    val variant: String?,
    val issueUrl: URL,
    val issueLength: Long,
    val issueVersion: Int,
    val coverUrl: URL,
    val coverLength: Long,
    val coverVersion: Int,
    val key: String?,
    val iv: String?,
)

/**
 * Parses the issue metadata:
 * `{"variant": "sd", "package": {"url", "length", "version", "encrypted", "key", "iv"},
 *   "cover_package": {"url", "length", "version"}}`.
 */
internal object DownloadInfoParser {
    sealed class Result {
        data class Ok(val downloadInfo: DownloadInfo) : Result()
        data object ParsingFailed : Result()
        data object InvalidEntitlement : Result()
    }

    fun parse(json: String): Result = try {
        val root = JSONObject(json)
        val issue = root.getJSONObject("package")
        val cover = root.getJSONObject("cover_package")
        val key = issue.optString("key").ifEmpty { null }
        val iv = issue.optString("iv").ifEmpty { null }
        if (issue.optBoolean("encrypted") && (key == null || iv == null)) {
            Result.InvalidEntitlement
        } else {
            Result.Ok(
                DownloadInfo(
                    variant = root.optString("variant").ifEmpty { null },
                    issueUrl = URL(issue.getString("url")),
                    issueLength = issue.optLong("length", -1),
                    issueVersion = issue.optInt("version"),
                    coverUrl = URL(cover.getString("url")),
                    coverLength = cover.optLong("length", -1),
                    coverVersion = cover.optInt("version"),
                    key = key,
                    iv = iv,
                )
            )
        }
    } catch (e: Exception) {
        Result.ParsingFailed
    }
}
