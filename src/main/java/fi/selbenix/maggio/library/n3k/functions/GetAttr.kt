/*
 * Script function that looks up a named attribute: the first argument must convert through
 * asNamespace, the second must already be a String, and the namespace's value under that name is
 * returned. A null in either position throws a conversion failure for that index.
 */
package fi.selbenix.maggio.library.n3k.functions

import fi.selbenix.maggio.library.n3k.AnyFunc
import fi.selbenix.maggio.library.n3k.EvaluationNamespace
import fi.selbenix.maggio.library.n3k.RunError
import fi.selbenix.maggio.library.n3k.asNamespace

val getAttrFunc: AnyFunc = object : AnyFunc {
    override fun run(args: List<Any?>): Any? {
        if (args.size != 2) {
            throw RunError.BadNumberOfArguments(2, args.size)
        }
        val arg0 = args[0]
        val namespace = arg0?.asNamespace()
            ?: throw RunError.ParameterConversionFailure(0, args[0], EvaluationNamespace::class.toString())
        val arg1 = args[1]
        val attributeName = arg1 as? String
            ?: throw RunError.ParameterConversionFailure(1, args[1], String::class.toString())
        return namespace[attributeName]
    }
}
