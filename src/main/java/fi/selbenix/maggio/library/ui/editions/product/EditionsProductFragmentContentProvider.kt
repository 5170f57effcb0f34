/*
 * Builds a product's edition listing, grouped into dated sections, and publishes it on a shared
 * flow. Each emission of the standalone's update flow starts a full rebuild through updateContent
 * and createModel. Expanding a section, or asking for an edition's section, instead reuses
 * previousModel and fetches editions only for matching sections that are still empty. Years are
 * grouped newest first, and a year is split into month sections when it averages more than five
 * editions per month. Only the first two sections are filled at build time, and the newest edition
 * of the first section becomes the model's latest edition.
 */
package fi.selbenix.maggio.library.ui.editions.product

import fi.selbenix.common.Log
import fi.selbenix.common.coroutines.launchWithOuterScope
import fi.selbenix.editions.EditionProvider
import fi.selbenix.editions.editionAsync
import fi.selbenix.editions.editionCountsAsync
import fi.selbenix.editions.nextAsync
import fi.selbenix.maggio.library.editions.EditionsStandalone
import fi.selbenix.maggio.library.util.dateRangeForMonth
import fi.selbenix.maggio.library.util.dateRangeForYear
import fi.selbenix.maggio.library.util.LocaleContext
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.GregorianCalendar
import java.util.TreeMap
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

internal class EditionsProductFragmentContentProvider(
    private val productTags: List<String>,
    private val editionsStandalone: EditionsStandalone,
    private val lifecycleScope: CoroutineScope,
    localeContext: LocaleContext,
) {
    /**
     * Last model that was emitted. updateModel builds on it, so an expansion request that arrives
     * before any successful build falls back to a full rebuild.
     */
    private var previousModel: EditionsProductModel? = null

    private val dateFormatterMonths = SimpleDateFormat("LLLL yyyy", localeContext.locale)
    private val dateFormatterYears = SimpleDateFormat("yyyy", localeContext.locale)

    val contentFlow: SharedFlow<EditionsProductModelUpdate>
    /**
     * With no replay or buffer, emit suspends until every current collector has received the
     * value, and a value emitted while there are no collectors is dropped.
     */
    private val contentMutableFlow = MutableSharedFlow<EditionsProductModelUpdate>()

    private suspend fun createModel(editionProvider: EditionProvider): EditionsProductModel? {
        val editionCountsMap = editionProvider.editionCountsAsync(productTags)
        // An empty count map yields no model, which updateContent emits as New(null).
        if (editionCountsMap.isEmpty()) {
            Log.warn { "Got an empty edition count map" }
            return null
        }
        // The comparator reverses string order, so years are visited newest first (for example
        // "2024" before "2023").
        val tree = TreeMap<String, Map<String, Int>>(Comparator { k1, k2 -> k2.compareTo(k1) })
        tree.putAll(editionCountsMap)
        var fetchedSections = 0
        val sections = mutableListOf<EditionsSection>()
        tree.forEach { (year, monthsCountMap) ->
            val tree = TreeMap<String, Int>(Comparator { k1, k2 -> k2.compareTo(k1) })
            tree.putAll(monthsCountMap)
            // Guards the integer division below against a year that has no month entries; the
            // whole build is abandoned in that case.
            if (tree.keys.size == 0) {
                Log.error { "Got zero month count" }
                return null
            }
            // This is an integer average. For example, 13 editions over 2 months gives 6, so the
            // year is split into months, while 10 over 2 gives 5, so it stays one year section.
            val countPerMonth = tree.values.sum() / tree.keys.size
            if (countPerMonth > 5) { // add many month sections
                // fetchedSections counts sections in creation order, so only the first two get
                // editions now; later sections stay empty until they are expanded.
                tree.keys.forEach { month ->
                    sections += sectionForMonth(year.toInt(), month.toInt(), editionProvider, fetchedSections < 2).also {
                        fetchedSections += 1
                    }
                }
            } else { // add a single year section
                sections += sectionForYear(year.toInt(), editionProvider, fetchedSections < 2).also {
                    fetchedSections += 1
                }
            }
        }
        // If the first section has no editions, because none exist or the fetch failed, the whole
        // model is null.
        val firstSection = sections.firstOrNull() ?: return null
        val editions = firstSection.editions.toMutableList()
        val actualLatestEdition = editions.removeFirstOrNull() ?: return null
        // The first section is kept without its newest edition only while it still has editions
        // left, so latestEdition is never shown twice.
        if (editions.isNotEmpty()) {
            sections[0] = firstSection.copy(editions = editions)
        } else {
            sections.removeFirstOrNull()
        }
        return EditionsProductModel(latestEdition = actualLatestEdition, sections = sections)
    }

    private suspend fun sectionForMonth(
        year: Int,
        month: Int,
        editionProvider: EditionProvider,
        fetchEditions: Boolean = true,
    ): EditionsSection {
        val (startDate, endDate) = dateRangeForMonth(year, month)

        // Only the first page of the paginator is read. A failure is logged and gives an empty
        // list, which leaves the section eligible for a later fetch through updateModel.
        val editions = if (fetchEditions) {
            kotlin.runCatching {
                val paginator = editionProvider.editions(productTags, startDate, endDate)
                paginator.nextAsync().editions.sortedByDescending { it.date }
            }.onFailure { throwable ->
                Log.warn(throwable)
            }.getOrElse { emptyList() }
        } else {
            emptyList()
        }
        // The title uses the standalone month name in the configured locale, with the year after
        // it.
        return EditionsSection(dateFormatterMonths.format(startDate), editions, year, month)
    }

    private suspend fun sectionForYear(
        year: Int,
        editionProvider: EditionProvider,
        fetchEditions: Boolean = true,
    ): EditionsSection {
        val (startDate, endDate) = dateRangeForYear(year)

        val editions = if (fetchEditions) {
            kotlin.runCatching {
                val paginator = editionProvider.editions(productTags, startDate, endDate)
                paginator.nextAsync().editions.sortedByDescending { it.date }
            }.onFailure { throwable ->
                Log.warn(throwable)
            }.getOrElse { emptyList() }
        } else {
            emptyList()
        }

        // A null month marks this as a year section, which updateModel relies on when matching
        // expansions.
        return EditionsSection(dateFormatterYears.format(startDate), editions, year, null)
    }

    /**
     * An empty list means a full rebuild. Without an edition provider, nothing is emitted.
     */
    private suspend fun updateContent(expandedSections: List<ExpandedSection> = emptyList()) {
        val editionProvider = editionsStandalone.editions.editionProvider ?: return
        val rebuilt = expandedSections.isEmpty() || previousModel == null
        val model = if (rebuilt) {
            createModel(editionProvider)
        } else {
            updateModel(previousModel!!, expandedSections, editionProvider)
        }
        if (model != null) {
            previousModel = model
            val modelUpdate = if (rebuilt) EditionsProductModelUpdate.New(model) else EditionsProductModelUpdate.Update(model)
            contentMutableFlow.emit(modelUpdate)
        } else {
            // A failed build emits New(null) but leaves previousModel unchanged, so later
            // expansions still update the last good model.
            contentMutableFlow.emit(EditionsProductModelUpdate.New(null))
        }
    }

    private suspend fun updateModel(
        previousModel: EditionsProductModel,
        expandedSections: List<ExpandedSection>,
        editionProvider: EditionProvider,
    ): EditionsProductModel {
        val newSections = mutableListOf<EditionsSection>()
        previousModel.sections.forEach { section ->
            val fetchEditions = section.editions.isEmpty() && expandedSections.any {
                it.year == section.year && (section.month == null || it.month == section.month)
            }
            if (fetchEditions) {
                if (section.month != null) {
                    newSections.add(sectionForMonth(section.year, section.month, editionProvider))
                } else {
                    newSections.add(sectionForYear(section.year, editionProvider))
                }
            } else {
                newSections.add(section)
            }
        }
        return previousModel.copy(sections = newSections)
    }

    /**
     * The collection runs for as long as lifecycleScope lives, and every update rebuilds the model
     * from scratch.
     */
    init {
        val updateFlow = editionsStandalone.updateFlow
        contentFlow = contentMutableFlow.asSharedFlow()
        updateFlow.onEach {
            updateContent()
        }.launchIn(lifecycleScope)
    }

    /**
     * Identifies the section a request targets; a null month means a year section.
     */
    data class ExpandedSection(
        val year: Int,
        val month: Int?,
    ) {
        companion object {
            fun fromEditionsSection(section: EditionsSection): ExpandedSection {
                return ExpandedSection(section.year, section.month)
            }
        }
    }

    fun updateWithExpandedSection(section: EditionsSection): Job {
        return lifecycleScope.launchWithOuterScope {
            updateContent(listOf(ExpandedSection.fromEditionsSection(section)))
        }
    }
    /**
     * Looks up the edition and expands the section covering its date. Nothing happens if there is
     * no provider or the edition is not found.
     */
    fun updateWithSectionContainingEdition(id: UUID): Job {
        return lifecycleScope.launchWithOuterScope {
            val editionProvider = editionsStandalone.editions.editionProvider ?: return@launchWithOuterScope
            val edition = editionProvider.editionAsync(id)
            if (edition != null) {
                // GregorianCalendar uses the default time zone, and Calendar.MONTH is zero-based,
                // so a March edition gives month 2 + 1 = 3. That value also matches a year section
                // for the same year.
                val cal = GregorianCalendar()
                cal.time = edition.date
                val section = ExpandedSection(
                    year = cal.get(Calendar.YEAR),
                    month = cal.get(Calendar.MONTH) + 1
                )
                updateContent(listOf(section))
            }
        }
    }
}
