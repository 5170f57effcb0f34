package fi.selbenix.editions.reader.bookmarks

/**
 * The host's bookmarks of edition pages. Page numbers are 1-based.
 */
interface BookmarksGateway {
    fun interface BookmarksGatewayCallback {
        fun onRequestFinished(success: Boolean)
    }

    fun addBookmark(pageNumber: Int, title: String, issueUuid: String, completion: BookmarksGatewayCallback)
    fun removeBookmark(pageNumber: Int, issueUuid: String, completion: BookmarksGatewayCallback)
    fun isPageBookmarked(pageNumber: Int, issueUuid: String): Boolean
}
