/*
 * Builds the map of names that styling expressions can look up: standard functions, screen layout
 * bindings, template macros, spec colors, text styles, date formats and the text scale. Text
 * styles are built against a context whose namespace holds the names gathered so far plus the
 * colors, so their specs can refer to those.
 */
package fi.selbenix.maggio.library.n3k

import fi.selbenix.common.appconfig.n3k.LayoutSpecification

internal fun makeStandardNames(
    assetAccess: AssetAccess,
    dateFormatters: DateFormatters,
    fonts: Fonts,
    functionEnvironment: FunctionEnvironment,
    log: StylingLog,
    layoutSpec: LayoutSpecification,
    scaler: ValueScaler,
    screenLayouter: ScreenLayouter,
    typefaceMetrics: TypefaceMetrics,
    backgroundColor: DisplayColorVariants?,
): Map<String, Any?> {
    val names = mutableMapOf<String, Any?>()
    names.putAll(makeStandardFunctionsMap(functionEnvironment))
    names.putAll(screenLayouter.bindings.values)

    val templateNames = Templates(layoutSpec)
    names.putAll(templateNames.macros)

    // Each spec color becomes a pair of its name and its variants converted to display colors.
    val colorNames = layoutSpec.colors.map { it.name to DisplayColorVariants.specColors(it.variants) }
    val namespaceColor = makeNamespaceMapWithStringListToAny(mapOf(*colorNames.toTypedArray()))

    val context = DefaultContext(
        assetAccess,
        dateFormatters,
        fonts,
        scaler,
        SplitNamespace(MapNamespace(names), namespaceColor),
        typefaceMetrics,
    )

    val textStyles = layoutSpec.textStyles.mapNotNull { (key, textStyleSpec) ->
        val textStyle = DisplayTextStyle.make(textStyleSpec, log, typefaceMetrics, context)
        // A text style that can't be built is dropped, so its key stays undefined.
        if (textStyle != null) {
            key to EvaluationNamespaceTextStyleWrapper(textStyle)
        } else {
            null
        }
    }.toMap()

    backgroundColor?.let {
        names.putAll(mapOf("sectionBackgroundColor" to backgroundColor))
    }

    // Later putAll calls overwrite earlier entries, so colors, text styles and date formats win
    // over any macro or function of the same name.
    names.putAll(namespaceColor)
    names.putAll(textStyles)
    names.putAll(dateFormatters.specDateFormats)
    // Set last, so the text scale overrides any earlier entry with this name.
    names[Fonts.TEXT_SIZE_MULTIPLIER_NAME] = scaler.textScale

    return names
}
