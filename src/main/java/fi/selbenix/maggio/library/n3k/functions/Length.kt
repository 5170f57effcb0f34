/*
 * Script function giving the length of a string or list. Strings count grapheme clusters and lists
 * count elements. A null argument yields null, and any other type throws a conversion failure.
 */
package fi.selbenix.maggio.library.n3k.functions

import android.icu.text.BreakIterator
import fi.selbenix.maggio.library.n3k.AnyFunc
import fi.selbenix.maggio.library.n3k.RunError

val lengthFunc: AnyFunc = object : AnyFunc {
    override fun run(args: List<Any?>): Any? {
        if (args.size != 1) {
            throw RunError.BadNumberOfArguments(1, args.size)
        }
        val arg0 = args[0] ?: return null
        return when (arg0) {
            is String -> stringLength(arg0)
            is List<*> -> arg0.size
            else -> null
        } ?: throw RunError.ParameterConversionFailure(0, args[0], Int::class.toString())
    }
}

/// Count the grapheme clusters in string
private fun stringLength(s: String): Int {
    // Each next() call moves to the following character boundary. So "e" plus a combining acute
    // counts as 1 though it is 2 chars, and an empty string gives 0.
    val iterator = BreakIterator.getCharacterInstance()
    iterator.setText(s)
    var i = 0
    while (iterator.next() != BreakIterator.DONE) {
        i += 1
    }
    return i
}
