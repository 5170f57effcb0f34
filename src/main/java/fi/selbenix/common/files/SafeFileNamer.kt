package fi.selbenix.common.files

import fi.selbenix.common.Helpers

object SafeFileNamer {
    /**
     * A file name for [url] that is safe on any file system and differs for different URLs: the
     * last path segment with unsafe characters replaced, then a hash of the whole URL. The same URL
     * always gives the same name. Null for a blank URL.
     */
    @JvmStatic
    fun uniqueFileSystemSafePathComponentFromUrl(url: String): String? {
        if (url.isBlank()) return null
        val lastSegment = url.substringBefore('?').substringBefore('#').trimEnd('/').substringAfterLast('/')
        val safe = lastSegment.replace(Regex("[^A-Za-z0-9._-]"), "_").take(64).trimStart('.')
        val hash = Helpers.sha256Hash(url).take(16)
        return if (safe.isEmpty()) hash else "$safe-$hash"
    }

    @JvmStatic
    fun uniqueFileSystemSafePathComponentFromUrl(url: java.net.URL): String? = uniqueFileSystemSafePathComponentFromUrl(url.toString())
}
