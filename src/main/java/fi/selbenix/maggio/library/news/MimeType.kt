package fi.selbenix.maggio.library.news

import android.webkit.MimeTypeMap

private val knownMimeTypes = mapOf(
    "html" to "text/html", "htm" to "text/html", "js" to "application/javascript", "css" to "text/css",
    "json" to "application/json", "jpg" to "image/jpeg", "jpeg" to "image/jpeg", "png" to "image/png",
    "gif" to "image/gif", "webp" to "image/webp", "svg" to "image/svg+xml", "avif" to "image/avif",
    "woff" to "font/woff", "woff2" to "font/woff2", "ttf" to "font/ttf", "otf" to "font/otf",
    "mp4" to "video/mp4", "mp3" to "audio/mpeg",
)

/**
 * The MIME type for a file path or URL, from its extension (query and fragment ignored):
 * the system's table first, then the common web types; application/octet-stream otherwise.
 */
fun mimeType(pathOrUrl: String, map: MimeTypeMap): String {
    val path = pathOrUrl.substringBefore('#').substringBefore('?')
    val extension = path.substringAfterLast('/').substringAfterLast('.', "").lowercase()
    if (extension.isEmpty()) return "application/octet-stream"
    return map.getMimeTypeFromExtension(extension) ?: knownMimeTypes[extension] ?: "application/octet-stream"
}
