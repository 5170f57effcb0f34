/*
 * Wraps NewsArticleFragment.setArticleData as a function value that takes a set and returns its
 * result.
 */
package fi.selbenix.maggio.library.news

public class NewsArticleFragmentExternalSyntheticLambda13(public val fragment: NewsArticleFragment) : (Set<*>) -> Any? {
    public override fun invoke(entries: Set<*>): Any? {
        return this.fragment.setArticleData(entries);
    }
}
