/*
 * Helpers over swiper entries that tell articles apart from ad slots, find an article's position,
 * and load the feed article behind an entry. Position lookups walk entries in order and return the
 * first match. Loading suspends: it first gets the networking service from Provider, then fetches
 * the article by publisher id and content hash.
 */
@file:JvmName("NewsArticleFragmentArticlesKt")

package fi.selbenix.maggio.library.news

import fi.selbenix.common.rx.valueOrThrow
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.news.NewsArticleFragmentArticles.SwiperEntry

public fun NewsArticleFragmentArticles.SwiperEntry.getArticle(): SwiperEntry.Article? {
    if (this is SwiperEntry.Article) {
        return this;
    } else if (this is SwiperEntry.SlotAd) {
        return null;
    }
    // Unreachable with the two sealed subclasses; it only keeps the branch exhaustive.
    throw NoWhenBranchMatchedException();
}

public fun NewsArticleFragmentArticles.SwiperEntry.getSlotAd(): String? {
    if (this is SwiperEntry.Article) {
        return null;
    } else if (this is SwiperEntry.SlotAd) {
        return this.slotName;
    }
    throw NoWhenBranchMatchedException();
}

public fun NewsArticleFragmentArticles.SwiperEntry.isSlotAd(): Boolean {
    // True exactly for SlotAd entries, since getSlotAd returns null for every Article.
    return getSlotAd() != null;
}

public fun NewsArticleFragmentArticles.articleIndex(articleId: NewsArticleIdentification): Int? {
    return articleIndex{ it == articleId };
}

public fun NewsArticleFragmentArticles.articleIndex(article: NewsArticle): Int? {
    // Compares publisher id and content hash only, instead of the equals check used by the
    // overload above.
    return articleIndex{ it.publisherId == article.publisherId && it.contentHash ==
            article.contentHash };
}

public fun NewsArticleFragmentArticles.articleIndex(predicate: Function1<NewsArticleIdentification, Boolean>):
        Int? {
    // The index is the entry position, counting slot ads, and the search skips slot ads.
    var index: Int = -1;
    // Example: for [Article A, Article B, SlotAd, Article C], B gets index 1, and C gets
    // index 3.
    for (entry in this.entries) {
        index++;
        if (entry is SwiperEntry.Article) {
            if (predicate.invoke(entry.article)) {
                return index;
            }
            continue;
        }
        if (entry !is SwiperEntry.SlotAd) {
            throw NoWhenBranchMatchedException();
        }
        continue;
    }
    return null;
}

public suspend fun NewsArticleFragmentArticles.SwiperEntry.articleFeedArticle():
        NewsArticleFeedArticle? {
    val article = getArticle();
    // Slot ads give null without any network call.
    return article?.articleFeedArticle();
}

public suspend fun NewsArticleFragmentArticles.SwiperEntry.Article.articleFeedArticle():
        NewsArticleFeedArticle {
    // Both the provider result and its wrapped value must be non-null; !! throws
    // NullPointerException otherwise.
    val networking = Provider.asyncOptionalSingle { newsNetworking }.valueOrThrow()!!.value!!;
    val feedArticle = networking.articleFeedArticle(article.publisherId,
                article.contentHash).map { it.article }.valueOrThrow()!!;
    return feedArticle;
}
