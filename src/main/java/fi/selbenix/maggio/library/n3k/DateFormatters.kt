package fi.selbenix.maggio.library.n3k

import fi.selbenix.common.appconfig.n3k.ConditionalDateFormat
import fi.selbenix.common.appconfig.n3k.DateFormat
import fi.selbenix.common.appconfig.n3k.LayoutSpecification
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The named date formats of the spec. Expressions see each name as a string naming the format, to
 * hand to dateFormat(date, format).
 */
class DateFormatters(private val formats: Map<String, List<ConditionalDateFormat>>) {
    val specDateFormats: Map<String, Any?> = formats.keys.associateWith { it }

    /**
     * Formats with the first format of the name whose conditional holds (with date and dateOnly in
     * scope); a format that is no name of the spec is used as a pattern itself. Null when no
     * conditional holds.
     */
    fun formatDate(date: Date, dateOnly: Boolean, format: String, context: EvaluationContext): String? {
        val candidates = formats[format] ?: return format(date, DateFormat(format, false))
        val dateContext = context.withOverlayNamespace(MapNamespace(mapOf("date" to date, "dateOnly" to dateOnly)))
        val chosen = candidates.firstOrNull { evaluateConditional(it.conditional, dateContext) } ?: return null
        return format(date, chosen.dateFormat)
    }

    private fun format(date: Date, dateFormat: DateFormat): String {
        val locale = Locale.getDefault()
        val pattern = if (dateFormat.localize) {
            android.text.format.DateFormat.getBestDateTimePattern(locale, dateFormat.pattern)
        } else {
            dateFormat.pattern
        }
        return SimpleDateFormat(pattern, locale).format(date)
    }

    companion object {
        fun makeFromLayoutSpec(spec: LayoutSpecification): DateFormatters = DateFormatters(spec.dateFormats)
    }
}
