package fi.selbenix.maggio.library.n3k

import fi.selbenix.common.appconfig.n3k.LayoutSpecification

/**
 * Named values of the spec: the bindings of every block whose conditional holds, evaluated once.
 */
class Bindings(val values: Map<String, Any?>) {
    companion object {
        /**
         * A failing conditional or binding is logged and left out.
         */
        fun tryWithSpec(spec: LayoutSpecification, log: StylingLog, context: EvaluationContext): Bindings {
            val values = mutableMapOf<String, Any?>()
            for (block in spec.bindings) {
                val holds = try {
                    evaluateConditional(block.conditional, context)
                } catch (e: Exception) {
                    log.warn("Error evaluating bindings conditional", e, mapOf("conditional" to block.conditional))
                    false
                }
                if (!holds) continue
                for ((name, expression) in block.content.flatMap { it.entries }) {
                    try {
                        values[name] = evaluate(expression, context)
                    } catch (e: Exception) {
                        log.warn("Error evaluating binding", e, mapOf("name" to name))
                    }
                }
            }
            return Bindings(values)
        }
    }
}
