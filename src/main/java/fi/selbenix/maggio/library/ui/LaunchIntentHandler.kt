/*
 * Builds the intent that starts LibraryActivity as a fresh task from an incoming launch intent. It
 * copies known notification extras and marks the source as a notification. When the intent carries
 * a data URI, it tries the configured JavaScript universal link parser, then the login URL scheme.
 * If neither handles the URI, it records the link as unhandled. Parsed values overwrite copied
 * extras that use the same keys.
 */
package fi.selbenix.maggio.library.ui

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Parcelable
import fi.selbenix.common.Log
import fi.selbenix.common.notifications.NotificationAlertDescription
import fi.selbenix.common.utils.TemporaryObjectHolder
import fi.selbenix.maggio.library.io.model.AppConfig
import fi.selbenix.maggio.library.news.ArticleContext
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.util.UniversalLinkParser
import fi.selbenix.maggio.library.util.UniversalLinkParserResult

/**
 * Extra key whose value is an IntentSource telling LibraryActivity how it was launched.
 */
const val KEY_SOURCE = "intent-source"

const val KEY_SECTION_URL_DATA = "section-url-data"
const val KEY_SECTION_ASSET_NAME = "section-asset-name"

const val KEY_TAB_ID = "tab-id"

const val KEY_UNHANDLED_UNIVERSAL_LINK = "unhandled-universal-link"
const val KEY_SAVED_ARTICLE_SOURCE = "saved-article-source"

fun intentWithExtras(context: Context, inputIntent: Intent?, appConfig: AppConfig?): Intent {
    val intent = Intent(context, LibraryActivity::class.java)
    // CLEAR_TASK together with NEW_TASK clears the existing task, so the activity starts as the
    // root of a new one.
    intent
            .addFlags(
                    Intent.FLAG_ACTIVITY_CLEAR_TASK
                            or Intent.FLAG_ACTIVITY_NEW_TASK)
    // With no input intent, the result has only the flags and no KEY_SOURCE.
    if (inputIntent == null) {
        return intent
    }
    val notificationDescription = inputIntent.extractParcelableExtra<NotificationAlertDescription>(
            "notification_description"
    )
    if (notificationDescription != null) {
        intent.putExtra("notification_description", notificationDescription)
    }

    // Each key is copied only if the input holds a string for it. The parser branches below may
    // overwrite these keys, for example publisher-item-id or issue-page.
    inputIntent.putStringExtra(intent, "publisher-item-id")
    inputIntent.putStringExtra(intent, "external-browser-url")
    inputIntent.putStringExtra(intent, KEY_TAB_ID)
    inputIntent.putStringExtra(intent, "issue-guid")
    inputIntent.putStringExtra(intent, "issue-title")
    inputIntent.putStringExtra(intent, "issue-product-tag")
    inputIntent.putStringExtra(intent, "issue-page")
    // Set unconditionally for any input intent and replaced by UNIVERSAL_LINK below when a URI is
    // parsed or left unhandled.
    intent.putExtra(KEY_SOURCE, IntentSource.NOTIFICATION)

    val url = inputIntent.data
    if (url != null) {
        Log.debug("found universal link $url")

        var success = false
        // Parsing is skipped when appConfig, its newsConfig or the script is null. Control then
        // falls through to the login scheme check.
        val universalLinkParserJs = appConfig?.newsConfig?.universalLinkParserJs
        if (universalLinkParserJs != null) {
            val universalLinkParser = UniversalLinkParser(universalLinkParserJs)
            val uri = url.toString()
            // A None result leaves success false, so the login and unhandled checks still run.
            when (val result = universalLinkParser.parse(uri)) {
                is UniversalLinkParserResult.Article -> {
                    Log.debug("Article ID found: ${result.id}")
                    intent.putExtra("publisher-item-id", result.id)
                    success = true
                }
                is UniversalLinkParserResult.SectionFront -> {
                    intent.putExtra(KEY_TAB_ID, result.tabId)
                    success = true
                }
                is UniversalLinkParserResult.SectionFrontUrl -> {
                    intent.putExtra(KEY_SECTION_URL_DATA, result)
                    success = true
                }
                is UniversalLinkParserResult.Edition.Id -> {
                    intent.putExtra("issue-guid", result.id)
                    intent.putExtra("issue-page", result.page)
                    success = true
                }
                is UniversalLinkParserResult.Edition.Title -> {
                    intent.putExtra("issue-title", result.title)
                    intent.putExtra("issue-product-tag", result.productTag)
                    intent.putExtra("issue-page", result.page)
                    success = true
                }
                is UniversalLinkParserResult.SectionAsset -> {
                    intent.putExtra(KEY_SECTION_ASSET_NAME, result.name)
                    success = true
                }
                is UniversalLinkParserResult.None -> {}
            }
            if (success) {
                intent.putExtra(KEY_SOURCE, IntentSource.UNIVERSAL_LINK)
            }
            // The parser is released after this single parse.
            universalLinkParser.invalidate()
        }

        // Login scheme URLs are handled here; restore the pending article context if there is one
        if (url.scheme == context.getString(R.string.m_login_url_scheme) && !success) {
            // Any login scheme URI counts as handled even without a stored article context. In
            // that case KEY_SOURCE stays NOTIFICATION.
            success = true
            // Put id
            val articleContext = TemporaryObjectHolder.consumeAs<ArticleContext>("ArticleContext")
            if (articleContext != null) {
                intent.putExtra("publisher-item-id", articleContext.publisherId)
                intent.putExtra(KEY_SAVED_ARTICLE_SOURCE, articleContext.source)
            }
        }
        if (!success) {
            Log.warn { "Could not handle universal link URL: $url" }
            // The full URI text is passed on so the activity can handle it itself.
            intent.putExtra(KEY_UNHANDLED_UNIVERSAL_LINK, url.toString())
            intent.putExtra(KEY_SOURCE, IntentSource.UNIVERSAL_LINK)
        }
    }
    return intent;
}

/**
 * API 33 and later use the typed overload. Older versions use the deprecated one and cast, so a
 * value of another type yields null.
 */
private inline fun <reified T : Parcelable> Intent.extractParcelableExtra(key: String): T? {
    return if (Build.VERSION.SDK_INT >= 33)
        getParcelableExtra(key, T::class.java) as? T
    else
        @Suppress("DEPRECATION")
        getParcelableExtra<Parcelable>(key) as? T
}

/**
 * The receiver is the source and the argument the destination. Absent keys are skipped, so no null
 * extras are added.
 */
private fun Intent.putStringExtra(intent: Intent, key: String) {
    val value = getStringExtra(key)
    if (value != null)
        intent.putExtra(key, value)
}
