/*
 * Script function that renders an integer with leading zeros up to a minimum width, converting
 * both arguments through numberAsInt.
 */
package fi.selbenix.maggio.library.n3k.functions

import fi.selbenix.maggio.library.n3k.AnyFunc
import fi.selbenix.maggio.library.n3k.RunError

val zeroPadFunc: AnyFunc = object : AnyFunc {
    override fun run(args: List<Any?>): Any? {
        if (args.size != 2) {
            throw RunError.BadNumberOfArguments(2, args.size)
        }
        val source = numberAsInt(args[0])
            ?: throw RunError.ParameterConversionFailure(0, args[0], Int::class.toString())
        val width = numberAsInt(args[1])
            ?: throw RunError.ParameterConversionFailure(1, args[1], Int::class.toString())
        return zeroPad(source, width)
    }
}

private fun zeroPad(source: Int, width: Int): String {
    // Builds a format such as %03d. With width 3, 7 gives "007" and -5 gives "-05" because the
    // sign counts toward the width. 1234 stays "1234" because the width is only a minimum.
    return "%0${width}d".format(source)
}
