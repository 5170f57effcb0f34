/*
 * Top-level helpers that turn UI actions into named analytics Events and pass each one to
 * LibraryAnalytics.write. Each builds an Event with Event.create and chains withAttribute calls.
 * Events about an article get its parameters through libraryEventWithArticleParameters.
 * registerFirstLaunchIfNeeded uses a preferences flag, so the first-launch event is written only
 * while that flag is absent.
 */
package fi.selbenix.maggio.library.event

import android.content.SharedPreferences
import com.fasterxml.jackson.databind.ObjectMapper
import fi.selbenix.common.analytics.Event
import fi.selbenix.maggio.library.news.NewsArticleFeedArticle
import fi.selbenix.maggio.library.news.analytics.libraryEventWithArticleParameters

fun onSectionFrontOpen(
    gesture: Gesture,
    tabIdentifier: String,
    sectionName: String,
    analyticsData: String?
) {
    val event = Event
        .create("Section front: open")
        .withAttribute(ATTRIBUTE_GESTURE, gesture.value)
        .withAttribute(ATTRIBUTE_TAB_IDENTIFIER, tabIdentifier)
        .withAttribute(ATTRIBUTE_SECTION, sectionName)
        .let { event ->
            // add optionally section analytics parameters
            if (analyticsData != null) {
                // analyticsData must be a JSON object; a parse failure is not caught here and goes
                // up to the caller.
                val analyticsAttributes = ObjectMapper().readValue(analyticsData, HashMap::class.java)
                // Each String key becomes a prefixed attribute, for example {"id":5} adds
                // "section.analytics_data.id" = 5. Non-String keys are skipped, and a null parse
                // result (JSON null) leaves the event unchanged.
                analyticsAttributes?.entries?.fold(event) { acc, (k, v) ->
                    if (k is String) {
                        acc.withAttribute("section.analytics_data.$k", v)
                    } else {
                        acc
                    }
                } ?: event
            } else {
                event
            }
        }

    LibraryAnalytics.write(event)
}

fun onDidNavigateToAppTab(tabIdentifier: String) {
    val event = Event.create(DID_NAVIGATE_TO_APP_TAB).withAttribute(
        ATTRIBUTE_TAB_IDENTIFIER, tabIdentifier
    )
    LibraryAnalytics.write(event)
}

fun onSettingsExternalLinkTapped(url: String) {
    val event = Event.create(SETTINGS_EXTERNAL_LINK_TAPPED_EVENT).withAttribute(
        "URL", url
    )
    LibraryAnalytics.write(event)
}

fun onShareSheetOpen(article: NewsArticleFeedArticle) {
    val event = Event.create(SHARE_SHEET_OPEN_EVENT)
    // Only the article parameters are added; this event has no other attributes.
    LibraryAnalytics.write(event.libraryEventWithArticleParameters(article))
}

fun onArticleShared(sharingService: String, article: NewsArticleFeedArticle?) {
    val event = Event.create(SHARE_SHEET_SHARE_ARTICLE_EVENT).withAttribute(
        ATTRIBUTE_SHARING_SERVICE, sharingService
    )
    // Without an article, the event carries only the sharing service.
    if (article != null) {
        LibraryAnalytics.write(event.libraryEventWithArticleParameters(article))
    } else {
        LibraryAnalytics.write(event)
    }
}

fun onLinkClickedFromArticle(url: String, publisherId: String, contentHash: String?) {
    val event = Event.create(ARTICLE_EXTERNAL_LINK_OPENED)
        .withAttribute("URL", url)
    // This uses the overload that takes a publisher id and a content hash, and the hash may be
    // null.
    LibraryAnalytics.write(
        event.libraryEventWithArticleParameters(publisherId = publisherId, articleContentHash = contentHash)
    )
}

fun registerFirstLaunchIfNeeded(sharedPreferences: SharedPreferences) {
    val first = "First launch"
    // Only the key's presence is checked, so any stored value, even false, stops the event.
    if (!sharedPreferences.contains(first)) {
        val event = Event.create(first)
        // The event is written before the flag is stored, and apply() saves the flag
        // asynchronously.
        LibraryAnalytics.write(event)

        val editor = sharedPreferences.edit()
        editor.putBoolean(first, true)
        editor.apply()
    }
}

private const val DID_NAVIGATE_TO_APP_TAB = "Did navigate to app tab"
private const val SETTINGS_EXTERNAL_LINK_TAPPED_EVENT = "Settings: external link tapped"
private const val SHARE_SHEET_OPEN_EVENT = "Share sheet: open"
private const val SHARE_SHEET_SHARE_ARTICLE_EVENT = "Share sheet: share article"
private const val ARTICLE_EXTERNAL_LINK_OPENED = "Article: external link opened"

private const val ATTRIBUTE_TAB_IDENTIFIER = "TabIdentifier"
private const val ATTRIBUTE_GESTURE = "Gesture"
private const val ATTRIBUTE_SECTION = "Section"
private const val ATTRIBUTE_SHARING_SERVICE = "SharingService"
