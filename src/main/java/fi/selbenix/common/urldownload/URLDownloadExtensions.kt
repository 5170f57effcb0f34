package fi.selbenix.common.urldownload

/**
 * Convenience extensions for URLDownload
 */

/** Convenience extension to set Accept-header with ContentType-enum */
fun URLDownload.setAccept(contentType: ContentType) {
    setRequestHeader("Accept", contentType.getTypeName())
}

/** Convenience extension to set Content-Type with ContentType-enum */
fun URLDownload.setContentType(contentType: ContentType) {
    // The request factory sends this only for uploads that have no Content-Type header already
    // set.
    setContentType(contentType.getTypeName())
}

/** Convenience extension to set If-None-Match with ETag-string */
fun URLDownload.setIfNoneMatch(etag: String?) {
    setRequestHeader("If-None-Match", etag)
}
