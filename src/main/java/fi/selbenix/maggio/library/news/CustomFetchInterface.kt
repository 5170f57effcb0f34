package fi.selbenix.maggio.library.news

/**
 * Allows specific feeds to be fetched using a custom mechanism
 */
interface CustomFetchInterface {

    /**
     * Returns the fetched content as a string and may throw InterruptedException.
     */
    @Throws(InterruptedException::class)
    fun customFetch(urlString: String): String
}
