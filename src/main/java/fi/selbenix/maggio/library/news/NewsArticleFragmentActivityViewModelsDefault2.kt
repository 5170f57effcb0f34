/*
 * Produces creation extras for an activity-scoped view model, using the caller's producer first
 * and the activity's defaults otherwise.
 */
package fi.selbenix.maggio.library.news

import androidx.fragment.app.Fragment
import androidx.lifecycle.viewmodel.CreationExtras

public class NewsArticleFragmentActivityViewModelsDefault2(
    private val extrasProducer: (() -> CreationExtras?)?,
    private val fragment: Fragment
) : () -> CreationExtras {
    public override operator fun invoke(): CreationExtras {
        // The activity's defaults are also used when the producer exists but returns null.
        return this.extrasProducer?.invoke() ?: this.fragment.requireActivity().defaultViewModelCreationExtras;
    }
}
