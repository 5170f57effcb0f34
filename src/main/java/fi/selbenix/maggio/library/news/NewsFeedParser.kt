/*
 * Turns a JSON news feed string into a NewsFeed using a Gson instance with custom deserializers,
 * and also reads the same text a second time as plain maps. After the typed parse, articles get
 * depth-first indexes and, where the feed lacks them, generated publisher ids; both steps change
 * the items in place. Each article and child then receives the raw map found by following its
 * position path through the raw list. The returned copy of the feed carries an MD5 hex hash of the
 * input text.
 */
package fi.selbenix.maggio.library.news

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import fi.selbenix.common.DebugUtils
import fi.selbenix.common.Log
import fi.selbenix.common.RAssert
import fi.selbenix.common.appconfig.ColorGroup
import fi.selbenix.common.appconfig.ColorGroupDeserializer
import fi.selbenix.maggio.library.news.model.NewsAsset
import fi.selbenix.maggio.library.news.model.NewsPhoto
import java.security.MessageDigest
import java.util.Date
import java.util.UUID

object NewsFeedParser {
    /**
     * Kotlin's toByteArray() encodes as UTF-8, so equal strings always produce the same digest.
     */
    private fun md5(str: String): ByteArray {
        val digest = MessageDigest.getInstance("MD5")
        digest.update(str.toByteArray())
        return digest.digest()
    }

    /**
     * The adapters for List<NewsItem> and List<NewsAsset> are registered by their parameterized
     * types, so those whole lists go through their own deserializers.
     */
    private val gson = GsonBuilder()
        .registerTypeAdapter(TypeToken.getParameterized(List::class.java, NewsItem::class.java).type, NewsItemTypeArrayDeserializer())
        .registerTypeAdapter(NewsItem::class.java, NewsItemTypeDeserializer())
        .registerTypeAdapter(Date::class.java, DateTypeDeserializer())
        .registerTypeAdapter(NewsPhoto::class.java, NewsPhotoParser())
        .registerTypeAdapter(ByteArray::class.java, NewsArticleContentHtmlDeserializer())
        .registerTypeAdapter(TypeToken.getParameterized(List::class.java, NewsAsset::class.java).type, NewsAssetListDeserializer())
        .registerTypeAdapter(ColorGroup::class.java, ColorGroupDeserializer())
        .create()

    /**
     * @param publisherIdGenerator Supplies a publisher id for every [NewsArticle] (or child) that
     * does not have one in the feed.
     */
    @JvmOverloads
    @Throws(Exception::class)
    fun parseNewsFeed(jsonString: String?, publisherIdGenerator: (() -> String) = { UUID.randomUUID().toString() }): NewsFeed {
        if (jsonString == null) {
            throw Exception("Null JSON")
        }

        // Null entries are dropped first, then maps whose "layout" is "ad" are removed before
        // positions are matched against the typed articles.
        val itemsArray = parseRawArticleList(jsonString).filterNotNull()
        val articlesArray = itemsArray.filter { it["layout"] != "ad" }

        val feed = gson.fromJson(jsonString, NewsFeed::class.java)

        // Indexes are assigned before publisher ids; both are skipped when the feed has no items.
        feed.items?.let {
            addIndexesToArticles(it)
            addPublisherIdToArticles(it, generator = publisherIdGenerator)
        }

        // Only top-level NewsArticle instances are kept, and their positions here become the first
        // element of each raw-map path.
        val allItems = feed.items?.toList()?.filterIsInstance<NewsArticle>() ?: emptyList()

        // A feed must have either items or an asset
        if (feed.items == null && feed.asset == null) {
            // When hard assertions are on, an AssertionError is thrown in place of logging and the
            // plain Exception.
            if (RAssert.hardAssertionsEnabled) {
                throw AssertionError("Assertion failure!")
            }
            Log.error { "Feed does not have articles or asset" }
            DebugUtils.printStackTrace(2)
            throw Exception("Feed does not have articles or asset")
        }

        prepareArticles(allItems, articlesArray)
        // The hash covers the whole input string, so identical JSON text always gives an identical
        // hash.
        return feed.copy(hash = md5(jsonString).toHex())
    }

    fun emptyFeed(url: String = ""): NewsFeed {
        return NewsFeed(url, md5("").toHex(), emptyList())
    }

    /**
     * A new Gson is built on each call, and it lacks the NewsItem, List<NewsItem> and ColorGroup
     * adapters.
     */
    fun singleArticleGson(): Gson = GsonBuilder()
        .registerTypeAdapter(Date::class.java, DateTypeDeserializer())
        .registerTypeAdapter(NewsPhoto::class.java, NewsPhotoParser())
        .registerTypeAdapter(ByteArray::class.java, NewsArticleContentHtmlDeserializer())
        .registerTypeAdapter(TypeToken.getParameterized(List::class.java, NewsAsset::class.java).type, NewsAssetListDeserializer())
        .create()

    private fun parseRawArticleList(json: String): List<MutableMap<String, Any?>?> {
        val mapType = object : TypeToken<ArticlesDocument>() {}.type
        // This Gson has no registered adapters, so articles come back as generic maps rather than
        // typed objects.
        val articlesDocument: ArticlesDocument = Gson().fromJson(json, mapType)
        val articlesList = articlesDocument.articles ?: emptyList()

        // The raw maps do not need "photos" and "assets", so they are dropped to keep them small
        removeHeavyFieldsFromArticles(articlesList)

        return articlesList
    }

    private fun prepareArticles(articles: List<NewsArticle>, rawArticlesList: List<MutableMap<String, Any?>?>) {
        articles.forEachIndexed { index, article ->
            prepareFeedArticle(article, listOf(index), rawArticlesList)
        }
    }

    private fun prepareFeedArticle(
        article: NewsArticle,
        articleIndex: List<Int>,
        rawArticlesList: List<MutableMap<String, Any?>?>,
    ) {
        // The path [2] means the third raw article, and [2, 0] means the first child of that
        // article.
        article.rawValues = rawArticle(articleIndex, rawArticlesList)

        if (article.externalBrowserUrl != null) {
            // purge shouldLoadInExternalWebView urls
            article.contentExternalUrl = null
        }

        article.children?.forEachIndexed { index, article ->
            val articleIndex2 = articleIndex.toMutableList()
            articleIndex2.add(index)
            prepareFeedArticle(article, articleIndex2, rawArticlesList)
        }
    }

    /**
     * The first path element picks an entry from the list, and the rest recurse into its
     * "children". For example, [1, 3] resolves to rawArticlesList[1]["children"][3]. A missing
     * "children" becomes an empty list, so a deeper index then throws IndexOutOfBoundsException.
     */
    private fun rawArticle(index: List<Int>, rawArticlesList: List<MutableMap<String, Any?>?>): MutableMap<String, Any?>? {
        val dictionary = rawArticlesList[index.first()]
        if (index.size == 1) {
            return dictionary
        } else {
            @Suppress("UNCHECKED_CAST")
            return rawArticle(index.drop(1), dictionary?.get("children") as? List<MutableMap<String, Any?>?> ?: emptyList())
        }
    }

    /**
     * Removes the fields from the maps themselves, recursing through "children" at every depth.
     */
    private fun removeHeavyFieldsFromArticles(articlesList: List<MutableMap<String, Any?>?>?) {
        if (articlesList == null) return
        articlesList.filterNotNull().forEach {
            it.remove("photos")
            it.remove("assets")
            @Suppress("UNCHECKED_CAST")
            val children = it["children"] as? List<MutableMap<String, Any?>?>
            removeHeavyFieldsFromArticles(children)
        }
    }

    /**
     * Each byte is written as two lowercase hex digits, so a 16-byte MD5 gives 32 characters.
     */
    private fun ByteArray.toHex() = joinToString("") { byte -> "%02x".format(byte) }
}
