package fi.selbenix.maggio.library.news.remote

import fi.selbenix.maggio.library.news.NewsArticle
import fi.selbenix.maggio.library.news.NewsFeedParser

/**
 * Parses a single downloaded article into its list form.
 */
fun parseArticleData(json: String): NewsArticle =
    NewsFeedParser.singleArticleGson().fromJson(json, NewsArticle::class.java)
        ?: throw Exception("Empty article data")
