package fi.selbenix.editions.reader.loading

/**
 * Hears how an [IssueLoadContext] gets on; every call comes on the main thread.
 */
interface CommonBitmapManagerInfoLoadListener {
    fun issueLoadProgress(bytesDownloaded: Long, bytesTotal: Long, isBeingPreparedForPresentation: Boolean)
    fun issueLoadFinished(index: TarIndex)
    fun issueLoadFailed(exception: Exception)
}
