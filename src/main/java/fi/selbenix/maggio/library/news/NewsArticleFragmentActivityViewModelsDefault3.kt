/*
 * Returns the hosting activity's default view model factory; requireActivity throws
 * IllegalStateException when the fragment is not attached.
 */
package fi.selbenix.maggio.library.news

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider

public class NewsArticleFragmentActivityViewModelsDefault3(
    private val fragment: Fragment
) : () -> ViewModelProvider.Factory {
    public override operator fun invoke(): ViewModelProvider.Factory {
        return this.fragment.requireActivity().defaultViewModelProviderFactory;
    }
}
