/*
 * Turns networking article data into a result by delegating to
 * NewsArticleFragment.articleFromData.
 */
package fi.selbenix.maggio.library.news

public class NewsArticleFragmentExternalSyntheticLambda8 : (NewsNetworkingArticleData) -> Any? {
    public override fun invoke(data: NewsNetworkingArticleData): Any? {
        return NewsArticleFragment.articleFromData(
                data
        );
    }
}
