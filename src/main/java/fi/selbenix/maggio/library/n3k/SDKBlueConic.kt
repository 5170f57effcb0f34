/*
 * Exposes a single profile-writing action to expression evaluation. create builds an instance only
 * when the analytics dependency flag is set. get hands out a two-argument function under
 * "setProfileValueOnTap". That function checks its arguments and returns a TapAction, and the key
 * and value are written to the profile only when that action runs.
 */
package fi.selbenix.maggio.library.n3k

import android.app.Activity
import fi.selbenix.blueconicanalytics.BlueConicProfile
import fi.selbenix.maggio.library.Dependencies

public class SDKBlueConic(private val blueConicProfile: BlueConicProfile) : EvaluationNamespace {

    public companion object {
        private fun isAvailable(): Boolean {
            return Dependencies.hasBlueConicAnalytics
        }

        public fun create(activity: Activity): SDKBlueConic? {
            // Returns null instead of building a profile when the dependency flag is off, so
            // callers must cope with a missing namespace.
            if (!isAvailable()) return null
            return SDKBlueConic(BlueConicProfile.create(activity))
        }
    }

    private fun setProfileValueLazy(key: String, value: String): TapAction {
        // The write is deferred: nothing reaches the profile until the returned TapAction is run.
        return TapAction { blueConicProfile.setProfileValue(key, value) }
    }

    public override operator fun get(name: String): Any? {
        return when (name) {
            "setProfileValueOnTap" ->
                object : AnyFunc {
                    public override fun run(args: List<Any?>): Any? {
                        // Exactly two arguments are required, and the count is checked before
                        // either argument is converted.
                        if (args.count() != 2) {
                            throw RunError.BadNumberOfArguments(
                                2,
                                args.count()
                            )
                        }
                        val key = args[0] as? String
                            ?: throw RunError.ParameterConversionFailure(
                                0,
                                args[0],
                                "" + String::class
                            )
                        val value = args[1] as? String
                            ?: throw RunError.ParameterConversionFailure(
                                1,
                                args[1],
                                "" + String::class
                            )
                        return setProfileValueLazy(key, value)
                    }
                }
            else -> null
        }
    }
}
