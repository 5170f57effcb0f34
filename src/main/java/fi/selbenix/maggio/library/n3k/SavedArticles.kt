/*
 * Backs the saved-articles expression functions with an observable set of saved publisher ids and
 * a toggle callback. "contains" answers from the set's current value. "toggle" changes nothing by
 * itself: it returns a Toggle value that must later be passed to toggleSaved, which is what
 * invokes the callback.
 */
package fi.selbenix.maggio.library.n3k

import fi.selbenix.common.rx.CurrentValueObservable
import io.reactivex.subjects.BehaviorSubject

public class SavedArticles(
    public val currentArticles: CurrentValueObservable<Set<String>>,
    private val toggle: (String) -> Unit,
) : EvaluationNamespace {

    /**
     * Builds a subject with no initial value and a toggle that does nothing, so toggleSaved has no
     * effect on an instance made this way.
     */
    public constructor() : this(
        CurrentValueObservable(BehaviorSubject.create()),
        toggle = {}
    )

    public val name: String = "savedArticles"

    /**
     * This is what the toggle function returns instead of toggling directly; handing it to
     * toggleSaved performs the change.
     */
    public data class Toggle(public var publisherId: String)

    override operator fun get(name: String): Any? {
        return when (name) {
            "contains" -> object : AnyFunc {
                override fun run(args: List<Any?>): Any? {
                    if (args.size != 1) throw RunError.BadNumberOfArguments(
                        1,
                        args.size
                    )
                    // A null argument yields null rather than an error; only a non-null,
                    // non-string argument throws.
                    if (args[0] == null) return null

                    val id: String = args[0] as? String ?: throw RunError.ParameterConversionFailure(
                        0,
                        args[0],
                        "" + String::class
                    )
                    return contains(id)
                }
            }
            "toggle" -> object : AnyFunc {
                override fun run(args: List<Any?>): Any? {
                    if (args.size != 1) throw RunError.BadNumberOfArguments(
                        1,
                        args.size
                    )
                    // As in contains, a null id produces no Toggle and no error.
                    if (args[0] == null) return null

                    return Toggle(
                        args[0] as? String ?: throw RunError.ParameterConversionFailure(
                            0,
                            args[0],
                            "" + String::class
                        )
                    )
                }
            }
            else -> null
        }
    }

    public fun contains(publisherId: String): Boolean {
        // When the observable has no current value, every id counts as not saved.
        return currentArticles.value?.contains(publisherId) ?: false
    }

    fun toggleSaved(value: Toggle) {
        this.toggle.invoke(value.publisherId)
    }
}
