package fi.selbenix.maggio.library

import fi.selbenix.common.promise.ProviderSingleOptionalWrapper

object HelperProvider {
    /**
     * Set once LibraryActivity has been shown in this process.
     */
    val mainActivityShown = ProviderSingleOptionalWrapper<Boolean>()
}
