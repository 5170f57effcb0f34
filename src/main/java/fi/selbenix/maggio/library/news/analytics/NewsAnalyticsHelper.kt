package fi.selbenix.maggio.library.news.analytics

import com.fasterxml.jackson.databind.ObjectMapper

import fi.selbenix.common.analytics.Event
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.event.Gesture
import fi.selbenix.maggio.library.event.LibraryAnalytics
import fi.selbenix.maggio.library.model.TabConfiguration
import fi.selbenix.maggio.library.news.NewsArticle
import fi.selbenix.maggio.library.news.NewsArticleFeedArticle
import fi.selbenix.maggio.library.ui.NavigationSource
import io.reactivex.Single

import java.util.HashMap

/**
 * Adds analytics parameters from an article feed article to a UI event. Get the article by fetching it from the given
 * publisher ID and content hash.
 *
 * The receiver is the UI event to add the analytics parameters to.
 * @param publisherId The ID of the publisher to fetch the article from.
 * @param articleContentHash The content hash of the article to fetch.
 * @return An observable that emits a copy of the source event with the article's analytics parameters added.
 */
fun Event.libraryEventWithArticleParameters(publisherId: String, articleContentHash: String?): Single<Event> {
    // Resolves newsNetworking, fetches the feed article by publisher and hash, then attaches its
    // parameters.
    return Provider.asyncOptionalSingle { newsNetworking }
        .flatMap { it.value?.articleFeedArticle(publisherId, articleContentHash) ?: Single.error(IllegalStateException("News networking not configured")) }
        .map { it.article }
        .flatMap {
            libraryEventWithArticleParameters(it)
        }
}

/**
 * Adds analytics parameters from an article feed article to a UI event.
 *
 * The receiver is the UI event to add the analytics parameters to.
 * @param article The article to analyse for analytics.
 * @return A single that emits a copy of the source event with the article's analytics parameters added.
 */
fun Event.libraryEventWithArticleParameters(article: NewsArticleFeedArticle): Single<Event> {
    // Each withAttribute result is the base for the next pair, so all pairs accumulate into the
    // returned event.
    var roundtripEvent = this
    // Currently a single pair: "article" mapped to the article's raw values.
    analyticsParametersFromArticleFeedArticle(article).forEach {
        roundtripEvent = roundtripEvent.withAttribute(it.key, it.value)
    }

    // The event is already built here. The Single only lets it compose with the flatMap chain
    // above.
    return Single.fromCallable { roundtripEvent }
}

typealias AnalyticsData = Map<String, Any?>

fun analyticsDataFromArticle(article: NewsArticleFeedArticle): AnalyticsData? {
    // Returns the raw values as-is, or null when absent, unlike
    // analyticsParametersFromArticleFeedArticle.
    return article.rawValues
}

fun analyticsParametersFromArticleFeedArticle(article: NewsArticleFeedArticle): AnalyticsData {
    // Missing raw values become an empty map, so the "article" key is always present. For example,
    // null rawValues gives {"article": {}}.
    val rawValues = article.rawValues ?: mapOf()
    return mapOf("article" to rawValues)
}

/**
 * Returns null both for a missing config and for unparsable analyticsData, so callers cannot tell
 * the two apart.
 */
fun analyticsSectionDataFromTabConfig(tabConfiguration: TabConfiguration?): HashMap<*, *>? {
    tabConfiguration ?: return null

    val mapper = ObjectMapper()
    return try {
        // Jackson only reads a top-level JSON object into a HashMap. An array or scalar throws and
        // yields null.
        mapper.readValue(tabConfiguration.analyticsData, HashMap::class.java)
    } catch (exception: Exception) {
        null
    }
}

/**
 * Constructs an analytics event with details of an article, the navigation source, user interaction, and paymeter information.
 *
 * @param eventName A descriptive name for the event, indicating the nature of the user's interaction.
 * @param article The [NewsArticle] under review, used to extract analytics parameters and context.
 * @param navigationSource The [NavigationSource] indicating the entry point of the user into the article view.
 * @param gesture The [Gesture] representing the user's interaction with the article.
 * @param section The section from which the article was accessed.
 * @param paymeterRemainingCount The remaining count for article reads before hitting a paywall.
 * @param paymeterConsumedCount The number of articles consumed under the paymeter.
 * @param freeArticlesForPeriod The number of free articles allocated per period.
 * @param paymeterConsumedForArticle Boolean indicating whether the current interaction consumed part of the allotted article count.
 */
fun articleEventWithName(
    eventName: String,
    article: NewsArticle,
    navigationSource: NavigationSource,
    gesture: Gesture,
    section: String,
    paymeterRemainingCount: Int,
    paymeterConsumedCount: Int,
    freeArticlesForPeriod: Int,
    paymeterConsumedForArticle: Boolean
): Single<Event> {
    val sourceEvent =
        Event.create(eventName).withAttribute("Gesture", gesture.value)
            .withAttribute("NavigationSource", navigationSource.stringRepresentation().lowercase())
            .withAttribute("Section", section)
            .withAttribute("PaymeterRemainingCount", paymeterRemainingCount)
            .withAttribute("PaymeterConsumedCount", paymeterConsumedCount)
            .withAttribute("FreeArticlesForPeriod", freeArticlesForPeriod)
            .withAttribute("PaymeterConsumed", paymeterConsumedForArticle)

    // Only push-notification opens carry the extra "push_notification" attribute with that
    // source's data.
    if (navigationSource is NavigationSource.PushNotification) {
        sourceEvent.setAttribute("push_notification", navigationSource.data)
    }
    // The article is fetched again by publisher ID and content hash, so the event is only
    // available after that fetch completes.
    return sourceEvent.libraryEventWithArticleParameters(article.publisherId, article.contentHash)
}

@JvmOverloads
fun onArticlesViewClosed(
    article: NewsArticle,
    navigationSource: NavigationSource,
    gesture: Gesture,
    section: String,
    paymeterRemainingCount: Int,
    paymeterConsumedCount: Int,
    freeArticlesForPeriod: Int,
    paymeterConsumedForArticle: Boolean,
) {
    LibraryAnalytics.write(
        articleEventWithName(
            "Article: closed",
            article,
            navigationSource,
            gesture,
            section,
            paymeterRemainingCount,
            paymeterConsumedCount,
            freeArticlesForPeriod,
            paymeterConsumedForArticle
        )
    )
}
