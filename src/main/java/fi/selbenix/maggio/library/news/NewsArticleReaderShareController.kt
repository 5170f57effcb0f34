/*
 * Shares a news article through the system share sheet. share gets the news networking from the
 * async provider. fetchAndShare then fetches the feed article by publisher id and content hash.
 * shareWithArticleFeedArticle builds a plain-text send intent inside a chooser. Before the chooser
 * opens, the article is stored on ArticleShareIntentReceiver, and a broadcast PendingIntent is
 * passed so the chooser notifies that receiver of the chosen target.
 */
package fi.selbenix.maggio.library.news

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import fi.selbenix.common.Log
import fi.selbenix.common.Optional
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.maggio.library.AsyncProvider
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.event.onShareSheetOpen
import fi.selbenix.maggio.library.news.analytics.ArticleShareIntentReceiver

fun share(articleId: NewsArticleIdentification, context: Context) {
    Provider.asyncOptionalSingle { networkingOf(this) }
        .subscribeBy(onSuccess = {
            fetchAndShare(articleId, context, it)
        })
}

private fun networkingOf(provider: AsyncProvider) = provider.newsNetworking
private fun articleOf(data: NewsNetworkingArticleData) = data.article
private fun logFetchFailure(identification: NewsArticleIdentification, error: Throwable) {
    Log.warn("Failed to fetch article for $identification: $error")
}

private fun shareFetchedArticle(context: Context, article: NewsArticleFeedArticle) {
    shareWithArticleFeedArticle(article, context)
}

private fun fetchAndShare(
    identification: NewsArticleIdentification,
    context: Context,
    optional: Optional<NewsNetworking>
) {
    // If networking is absent nothing happens, and fetch errors are only logged.
    optional.component1()
        ?.articleFeedArticle(identification.publisherId, identification.contentHash)
        ?.map { articleOf(it) }
        ?.subscribeBy(onError = {
            logFetchFailure(identification, it)
        }, onSuccess = {
            shareFetchedArticle(context, it)
        })
}

fun shareWithArticleFeedArticle(article: NewsArticleFeedArticle, context: Context) {
    // Without a share link the method returns silently and no sheet opens.
    if (article.shareLinkUrl.isNullOrEmpty()) return

    val sendIntent = Intent().apply {
        action = Intent.ACTION_SEND
        type = "text/plain"
    }

    // Title "A" with link "u" gives "A\n\nu".
    val text = "${article.title}\n\n${article.shareLinkUrl}"
    sendIntent.putExtra(Intent.EXTRA_SUBJECT, article.title)
    sendIntent.putExtra(Intent.EXTRA_TEXT, text)
    onShareSheetOpen(article)
    // Set before the chooser so the receiver can read it when the broadcast arrives; the next
    // share overwrites it.
    ArticleShareIntentReceiver.currentArticle = article
    // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent. FLAG_MUTABLE lets the
    // system add the chosen component to it.
    val shareIntent = PendingIntent.getBroadcast(
        context,
        0,
        Intent(
            context,
            ArticleShareIntentReceiver::class.java
        ),
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
    )
    val shareIntentSender = shareIntent.intentSender
    val chooserIntent = Intent.createChooser(sendIntent, null, shareIntentSender)
    context.startActivity(chooserIntent)
}
