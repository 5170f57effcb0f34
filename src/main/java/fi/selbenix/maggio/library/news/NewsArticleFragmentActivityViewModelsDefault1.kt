/*
 * Returns the hosting activity's ViewModelStore, so view models obtained through it are shared
 * with that activity's other fragments.
 */
package fi.selbenix.maggio.library.news

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelStore

public class NewsArticleFragmentActivityViewModelsDefault1(
    private val fragment: Fragment
) : () -> ViewModelStore {
    public override operator fun invoke(): ViewModelStore {
        return this.fragment.requireActivity().viewModelStore;
    }
}
