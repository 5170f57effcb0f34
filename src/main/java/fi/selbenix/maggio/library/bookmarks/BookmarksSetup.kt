/*
 * Builds a BookmarksProvider from the bookmarks configuration in the user profile's app config.
 * Returns null when there is no token refresher, no profile or configuration, or the URL does not
 * parse. Otherwise it starts a first refresh and returns the provider.
 */
@file:JvmName("BookmarksSetup")

package fi.selbenix.maggio.library.bookmarks

import android.content.Context
import fi.selbenix.common.interfaces.AppdataNetworking
import fi.selbenix.common.utils.AndroidVersionUtils
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.io.AuthorizationTokenRefresher
import java.net.MalformedURLException
import java.net.URL

fun configureBookmarks(
    context: Context,
    userProfile: UserProfile?,
    authorizationTokenRefresher: AuthorizationTokenRefresher?,
    appdataNetworking: AppdataNetworking
): BookmarksProvider? {
    if (authorizationTokenRefresher == null) {
        return null
    }
    // The safe call also covers a null userProfile, so the userProfile!! below cannot throw.
    val bookmarksConfiguration = userProfile?.appConfig?.bookmarksConfiguration ?: return null
    var bookmarksUrl: URL? = null
    try {
        // A malformed URL is printed and leaves bookmarksUrl null, which leads to returning null.
        bookmarksUrl = URL(bookmarksConfiguration.url)
    } catch (e: MalformedURLException) {
        e.printStackTrace()
    }
    if (bookmarksUrl == null) {
        return null
    }
    val out = BookmarksProvider(
        bookmarksUrl,
        appdataNetworking,
        AndroidVersionUtils.legacyPreferences(context),
        userProfile!!,
        authorizationTokenRefresher
    )
    // Starts the first network load; the constructor has already loaded the stored list.
    out.refresh()
    return out
}
