/*
 * Script function mapping an alignment name to the TextAlignment enum; a null argument returns
 * null.
 */
package fi.selbenix.maggio.library.n3k.functions

import fi.selbenix.maggio.library.n3k.AnyFunc
import fi.selbenix.maggio.library.n3k.RunError

/// MARK: Text Alignment

val textAlignmentFunc: AnyFunc = object : AnyFunc {
    override fun run(args: List<Any?>): Any? {
        if (args.size != 1) {
            throw RunError.BadNumberOfArguments(1, args.size)
        }
        args[0] ?: return null
        // Matching is exact and case-sensitive. So "Center", or any non-string value, yields null
        // here, and that null becomes a conversion failure for argument 0.
        return (args[0] as? String)?.let {
            when (it) {
                "left" -> fi.selbenix.common.appconfig.n3k.TextAlignment.LEFT
                "center" -> fi.selbenix.common.appconfig.n3k.TextAlignment.CENTER
                "right" -> fi.selbenix.common.appconfig.n3k.TextAlignment.RIGHT
                "justified" -> fi.selbenix.common.appconfig.n3k.TextAlignment.JUSTIFIED
                else -> null
            }
        } ?: throw RunError.ParameterConversionFailure(0, args[0], fi.selbenix.common.appconfig.n3k.TextAlignment::class.toString())
    }
}
