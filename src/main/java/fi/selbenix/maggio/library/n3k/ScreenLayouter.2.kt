package fi.selbenix.maggio.library.n3k

import fi.selbenix.common.appconfig.n3k.ExpressionTreeNode
import fi.selbenix.common.appconfig.n3k.ScreenLayout

internal fun evaluateConditional(
    conditional: ExpressionTreeNode,
    functionEnvironment: FunctionEnvironment,
    viewInfo: ViewInfo,
    log: StylingLog,
    makeContext: (namespaces: MapNamespace) -> EvaluationContext
): Boolean {
    // Standard functions are added after "self", so one with that key would replace the view info.
    val namespaces = mutableMapOf<String, Any?>("self" to mapOf("view" to viewInfo))
    namespaces.putAll(makeStandardFunctions(functionEnvironment).values)
    val context = makeContext(MapNamespace(namespaces))
    return try {
        evaluateConditional(conditional, context)
    } catch (error: Throwable) {
        log.warn("Error evaluating screen layout conditional", error)
        false
    }
}

internal fun makeColumns(layout: ScreenLayout, log: StylingLog, context: EvaluationContext): Columns? {
    return layout.content.columns?.let {
        // An expression that evaluates to null counts as 0.0.
        fun evaluateColumn(expr: ExpressionTreeNode) = evaluate(expr, context)?.forceAsDouble() ?: 0.0
        try {
            Columns(
                width = evaluateColumn(it.width),
                separator = evaluateColumn(it.separator),
                sides = evaluateColumn(it.sides)
            )
        } catch (e: Throwable) {
            log.warn("Failed to evaluate columns for screen layout", e, mapOf("screenLayout.content" to layout.content))
            null
        }
    }
}

// Rounds the magnitude of a value up to a multiple of 1 / scale, keeping its sign.
internal fun makeRound(scale: Double): (Double) -> Double {
    // A zero scale would make invScale infinite.
    require(scale != 0.0)
    val invScale = 1.0 / scale
    return { x ->
        val orig = x
        // Zero takes the negative branch, so it rounds to -0.0.
        val sx = if (orig > 0) {
            1.0
        } else {
            -1.0
        }
        // Example: scale 2, x -1.2: 1.2 / 0.5 = 2.4, ceil 3, times 0.5 is 1.5, sign restored gives
        // -1.5.
        kotlin.math.ceil((sx * orig) / invScale) * invScale * sx
    }
}

private const val MAX_COLUMNS = 2
