/*
 * Helpers for tap targets, includeIf checks, date-only detection and edits to the namespace's self
 * map.
 */
package fi.selbenix.maggio.library.n3k

import fi.selbenix.common.Log
import fi.selbenix.common.appconfig.n3k.ExpressionTreeNode
import fi.selbenix.common.appconfig.n3k.TappableNode
import java.util.Calendar
import java.util.Date

internal fun TappableNode.collectTargets(): List<ExpressionTreeNode> {
    if (tapTarget != null && tapTargets != null) {
        Log.warn("Node $this has both tapTarget and tapTargets specified")
    }

    // When both are set, tapTargets wins. When neither is set, the result is an empty list.
    return tapTargets ?: tapTarget?.let { listOf(it) } ?: emptyList()
}

internal fun evaluateIncludeIf(
    conditional: ExpressionTreeNode?,
    log: StylingLog,
    context: EvaluationContext
): Boolean {
    return if (conditional == null) {
        true
    } else {
        try {
            evaluateConditional(conditional, context)
        } catch (e: Exception) {
            log.warn("Error evaluating includeIf", e, mapOf("conditional" to conditional))
            false
        }
    }
}

internal fun isDateOnly(date: Date): Boolean {
    val calendar = Calendar.getInstance().apply {
        setTime(date)
    }
    // This uses the default time zone and ignores milliseconds.
    return calendar[Calendar.HOUR_OF_DAY] == 0 && calendar[Calendar.MINUTE] == 0 && calendar[Calendar.SECOND] == 0
}

/**
 * The closure runs only when "self" is a MutableMap; otherwise nothing happens.
 */
internal fun <NS : EvaluationNamespaceWritable> modifySelf(namespace: NS, closure: MutableMap<Any, Any?>.() -> Unit) {
    (namespace.get("self") as? MutableMap<Any, Any?>)?.also(closure)
}
