/*
 * Serves two script functions through get, isSet and setOnTap, which each take exactly one String
 * key. Both functions record the key in accessedKeys, a concurrent set that several threads can
 * add to at once. isSet reports whether storage holds a value. setOnTap returns a TapAction, so
 * nothing is written until the tap runs. Any other name yields null.
 */
package fi.selbenix.maggio.library.n3k

import fi.selbenix.common.sharedstate.SharedStateStorage
import java.util.concurrent.ConcurrentHashMap

class SharedState(private val sharedStateStorage: SharedStateStorage) : EvaluationNamespace {
    private val _accessedKeys = ConcurrentHashMap.newKeySet<String>()
    val accessedKeys: Set<String>
        get() = _accessedKeys

    private fun read(key: String): Boolean {
        _accessedKeys.add(key)
        return sharedStateStorage.get(key) != null
    }

    private fun writeLazy(key: String): TapAction {
        _accessedKeys.add(key)
        // The key counts as set from then on, because read checks only for non-null.
        return TapAction { sharedStateStorage.set(key, byteArrayOf()) }
    }

    override fun get(name: String): Any? {
        return when (name) {
            "isSet" -> AnyFunc { args ->
                if (args.size != 1) throw RunError.BadNumberOfArguments(1, args.size)
                // A null argument yields null with no error, and a non-String argument throws.
                args[0]?.let { argument -> (argument as? String)?.let { read(it) } ?: throw RunError.ParameterConversionFailure(0, args[0], String::class.toString()) }
            }

            "setOnTap" -> AnyFunc { args ->
                if (args.size != 1) throw RunError.BadNumberOfArguments(1, args.size)
                args[0]?.let { argument -> (argument as? String)?.let { writeLazy(it) } ?: throw RunError.ParameterConversionFailure(0, args[0], String::class.toString()) }
            }

            else -> null
        }
    }
}
