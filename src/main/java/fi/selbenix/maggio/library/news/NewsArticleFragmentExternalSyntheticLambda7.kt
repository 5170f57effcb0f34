/*
 * A stateless function value that passes each FragmentPresenter to
 * NewsArticleFragment.presenterAction and returns its result.
 */
package fi.selbenix.maggio.library.news

import fi.selbenix.maggio.library.ui.FragmentPresenter

public class NewsArticleFragmentExternalSyntheticLambda7 : (FragmentPresenter) -> Any? {
    public override fun invoke(presenter: FragmentPresenter): Any? {
        return NewsArticleFragment.presenterAction(presenter);
    }
}
