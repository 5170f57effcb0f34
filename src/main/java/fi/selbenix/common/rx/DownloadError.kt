package fi.selbenix.common.rx

import java.net.URL

/** A failed download of [url]; the cause is what the download reported. */
class DownloadError(val url: URL, cause: Exception) : Exception("Download failed: $url", cause)
