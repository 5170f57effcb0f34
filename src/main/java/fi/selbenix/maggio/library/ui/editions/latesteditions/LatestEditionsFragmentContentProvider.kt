/*
 * Builds the content of a latest-editions tab. contentFlow loads once when it is collected and
 * again on each event of the standalone's update flow. Each load asks for the newest edition of
 * every product tag. It then sorts the supplements by whether they share the publishing day of the
 * newest main edition.
 */
package fi.selbenix.maggio.library.ui.editions.latesteditions

import fi.selbenix.common.Log
import fi.selbenix.editions.Edition
import fi.selbenix.editions.nextAsync
import fi.selbenix.maggio.library.editions.EditionsStandalone
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.merge

/**
 * The latest edition of each main product; the supplements published on the day of the newest
 * main edition; and the latest edition of each other supplement. Loaded at once and again after
 * each catalog update.
 */
class LatestEditionsFragmentContentProvider(
    private val config: LatestEditionsFragmentConfig,
    private val editionsStandalone: EditionsStandalone,
    private val scope: CoroutineScope,
) {
    /**
     * flowOf(Unit) starts the first load at once, and map runs the loads one at a time within the
     * collector.
     */
    val contentFlow: Flow<LatestEditionsContent> =
        merge(flowOf(Unit), editionsStandalone.updateFlow.map { }).map { load() }

    /**
     * Sends one request per tag with page size 1; a failing tag is logged and skipped, so the
     * result can hold fewer editions than tags, newest first.
     */
    private suspend fun latest(productTags: List<String>): List<Edition> = productTags.mapNotNull { tag ->
        runCatching { editionsStandalone.editions.editionProvider.editions(listOf(tag), pageSize = 1).nextAsync().editions.firstOrNull() }
            .onFailure { Log.warn(it) }
            .getOrNull()
    }.sortedByDescending { it.date }

    private suspend fun load(): LatestEditionsContent {
        val main = latest(config.productTags)
        val dayFormat = SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).apply {
            timeZone = config.publishDateTimezone?.let { TimeZone.getTimeZone(it) } ?: TimeZone.getDefault()
        }
        // Days are compared as yyyy-MM-dd strings in the configured zone; with no main edition,
        // the current date is used.
        val day = dayFormat.format(main.firstOrNull()?.date ?: Date())
        val supplements = latest(config.flyerProductTags.orEmpty())
        val additional = latest(config.additionalProductTags.orEmpty())
        val (today, other) = supplements.partition { dayFormat.format(it.date) == day }
        // A supplement from the same day as the newest main edition goes to secondaryDateOnly and
        // others go to secondary; additional editions from other days are left out, and an edition
        // that appears in both lists is kept once.
        return LatestEditionsContent(
            main = main,
            secondaryDateOnly = (today + additional.filter { dayFormat.format(it.date) == day }).distinctBy { it.id },
            secondary = other,
        )
    }
}
