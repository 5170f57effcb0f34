package fi.selbenix.booklibraryui.analytics

/** Gets the analytics events of the book library in addition to the SDK's own analytics. */
interface BooksAnalyticsEventListener {
    fun onBooksAnalyticsEvent(name: String, attributes: Map<String, String>)
}
