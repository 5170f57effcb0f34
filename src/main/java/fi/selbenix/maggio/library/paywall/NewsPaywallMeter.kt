package fi.selbenix.maggio.library.paywall

import fi.selbenix.common.interfaces.Clock

import java.util.Calendar
import java.util.Date

/**
 * Counts the free articles read in the current calendar period ("day", "week", "year", else
 * month). The ids of the articles used in a period are kept in [store] with
 * the period's start; in a new period the count starts from zero again.
 */
class NewsPaywallMeter(
    val meterConfig: NewsPaywallMeterConfig,
    private val store: MeterDataStore,
    private val clock: Clock,
    private val schedule: (Date, () -> Unit) -> Unit,
) {
    private var periodChangeListener: (() -> Unit)? = null

    val freeArticlesPerPeriod: Int
        get() = meterConfig.freeArticlesPerPeriod

    val areAllFreeArticlesUsed: Boolean
        get() = numberOfRemainingFreeArticles() == 0

    val getAccessText: String
        get() = meterConfig.getAccessString ?: ""

    val remainingFreeArticlesStateText: String
        get() = meterConfig.freeArticlesFormatString.formattedForCount(numberOfRemainingFreeArticles())

    fun numberOfUsedFreeArticles(): Int = usedArticleIds().size

    fun numberOfRemainingFreeArticles(): Int = maxOf(0, freeArticlesPerPeriod - numberOfUsedFreeArticles())

    fun hasAccessTo(publisherId: String): Boolean = publisherId in usedArticleIds()

    /** Uses a free article for [publisherId]; an article already used, or a full meter, changes nothing. */
    fun useFreeArticle(publisherId: String) {
        val used = usedArticleIds()
        if (publisherId in used || used.size >= freeArticlesPerPeriod) {
            return
        }
        store.set(STORE_KEY, mapOf(KEY_PERIOD_START to periodStart(), KEY_ARTICLE_IDS to (used + publisherId).toTypedArray()))
    }

    /** [listener] is called at the end of each period, when all free articles are available again. */
    fun setPeriodChangeListener(listener: () -> Unit) {
        val first = periodChangeListener == null
        periodChangeListener = listener
        if (first) {
            scheduleAtPeriodEnd()
        }
    }

    fun debug_resetMeter() {
        store.set(STORE_KEY, null)
    }

    private fun scheduleAtPeriodEnd() {
        schedule(Date(periodStart(1))) {
            periodChangeListener?.invoke()
            scheduleAtPeriodEnd()
        }
    }

    /** The ids used in the current period; those of an earlier period don't count. */
    private fun usedArticleIds(): List<String> {
        val stored = store.get(STORE_KEY) ?: return listOf()
        if ((stored[KEY_PERIOD_START] as? Number)?.toLong() != periodStart()) {
            return listOf()
        }
        return (stored[KEY_ARTICLE_IDS] as? Array<*>)?.filterIsInstance<String>() ?: listOf()
    }

    /** The start of the current period, or of the one [offset] periods away, in milliseconds. */
    private fun periodStart(offset: Int = 0): Long {
        val calendar = Calendar.getInstance().apply {
            timeInMillis = clock.currentTimeMillis()
            set(Calendar.HOUR_OF_DAY, 0)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }
        val field = when (meterConfig.calendarPeriod.lowercase()) {
            "day" -> Calendar.DAY_OF_MONTH
            "week" -> Calendar.WEEK_OF_YEAR.also { calendar.set(Calendar.DAY_OF_WEEK, calendar.firstDayOfWeek) }
            "year" -> Calendar.YEAR.also { calendar.set(Calendar.DAY_OF_YEAR, 1) }
            else -> Calendar.MONTH.also { calendar.set(Calendar.DAY_OF_MONTH, 1) }
        }
        calendar.add(field, offset)
        return calendar.timeInMillis
    }

    private companion object {
        const val STORE_KEY = "NewsPaywallMeter"
        const val KEY_PERIOD_START = "periodStart"
        const val KEY_ARTICLE_IDS = "articleIds"
    }
}
