package fi.selbenix.maggio.library.n3k

import fi.selbenix.common.appconfig.n3k.TextAlignment
import fi.selbenix.common.appconfig.n3k.TextStyleValue

/**
 * A text style with its font resolved and measured.
 */
data class DisplayTextStyle(
    val source: TextStyleValue?,
    val alignment: TextAlignment,
    val font: MeasuredFontDescriptor,
    val extraHeight: Double?,
    val letterSpacing: Double?,
    val lineHeightMultiplier: Double?,
    val lineSpacing: Double?,
    val colorVariants: DisplayColorVariants,
) {
    companion object {
        /**
         * Resolves a named text style of the spec; a style that fails (no such font, no color, a
         * bad size) is logged and gives null.
         */
        fun make(
            spec: TextStyleValue,
            log: StylingLog,
            typefaceMetrics: TypefaceMetrics,
            context: EvaluationContext,
        ): DisplayTextStyle? = try {
            val sizeNode = spec.size ?: throw EvaluationError.IncompleteValue(TextStyleValue::class, "size")
            val size = forceAsDouble(requireEvaluate(sizeNode, context))
            val font = context.fonts.fontDescriptor(spec, size)
                ?: throw EvaluationError.FontNotFound(spec.family, spec.style, spec.weight)
            val color = spec.color?.let { color ->
                color.asValue?.let { DisplayColorVariants.specColors(it.variants) }
                    ?: color.asRef?.let { context.namespace.value(it.reference) as? DisplayColorVariants }
            } ?: throw EvaluationError.IncompleteValue(TextStyleValue::class, "color")
            DisplayTextStyle(
                source = spec,
                alignment = spec.alignment ?: TextAlignment.LEFT,
                font = MeasuredFontDescriptor(font, typefaceMetrics.metricsForFontDescriptor(font)),
                extraHeight = spec.extraHeight,
                letterSpacing = spec.letterSpacing,
                lineHeightMultiplier = spec.lineHeightMultiplier,
                lineSpacing = spec.lineSpacing,
                colorVariants = color,
            )
        } catch (e: Exception) {
            log.warn("Failed to make text style", e, mapOf("textStyle" to spec))
            null
        }
    }
}
