/*
 * Links news articles into parent-child trees and removes top-level copies of children.
 * collectChildren finds, for each article with a parent id, every article whose publisherId
 * matches it and appends the child to them through appendChild. Before linking, it uses
 * containsChild to search the child's own subtree, which keeps cycles out.
 * removeTopLevelDuplicatesOfChildItems then drops top-level articles whose originalIndex turns up
 * among the children of any article. It only finds something once children have been attached, as
 * collectChildren does.
 */
package fi.selbenix.maggio.library.n3k

import fi.selbenix.common.Log
import fi.selbenix.maggio.library.news.NewsArticle
import fi.selbenix.maggio.library.news.NewsItem

public fun collectChildren(items: List<NewsItem>): List<NewsItem> {
    val articlesOnly = items.mapNotNull { it as? NewsArticle }
    // Several articles can share a publisherId; the child is attached to each of them.
    val articlesByPublisherId = articlesOnly.groupBy { it.publisherId }

    items.forEach { item ->
        val article = item as? NewsArticle
        article?.parent?.let { parent ->
            val articles = articlesByPublisherId[parent]
            if (article != null && articles != null) {
                // Linking is refused if the article is the parent itself or already holds the
                // parent below it. For example, an article with publisherId "P" that names "P" as
                // its parent is refused.
                if (containsChild(article, parent)) {
                    Log.warn("Circular parent-child relationship between ${article.publisherId} and $parent, breaking it")
                } else {
                    articles.forEach { a ->
                        if (a.children?.find { child -> child == article } == null) {
                            a.appendChild(article)
                        }
                    }
                }
            }
        }
    }
    // The input list itself is returned; the linking lives in the mutated articles.
    return items
}

/**
 * Returns true if the given [article] is the article with the given [publishedId], or refers to it as a child or
 * recursively through some other child article.
 */
public fun containsChild(article: NewsArticle, publishedId: String): Boolean {
    if (article.publisherId == publishedId) {
        // Obviously if this is the article
        return true
    }
    article.children?.forEach { child ->
        if (containsChild(child, publishedId)) {
            // Recursion
            return true
        }
    }
    return false
}

/**
 * Removes top-level articles that are children of other articles
 */
public fun removeTopLevelDuplicatesOfChildItems(items: List<NewsItem>): List<NewsItem> {
    // Matching is by originalIndex, so a top-level copy is removed even when it is a different
    // object from the child.
    val indices = items.flatMap { it.childrenOfTopLevelItem() }.map { it.originalIndex }.toSet()
    return items.filter { item ->
        val article = item as? NewsArticle
        // Items that are not articles are always kept.
        article == null || !indices.contains(article.originalIndex)
    }
}

private fun NewsItem.descendants(): List<NewsArticle> {
    return (this as? NewsArticle)?.children?.map { it.descendants() }?.flatten() ?: emptyList()
}

private fun NewsItem.childrenOfTopLevelItem(): List<NewsArticle> {
    // Items that are not articles have no children to report, and null children count as none.
    val article = this as? NewsArticle ?: return emptyList()
    val children = article.children ?: emptyList()
    return (article.children?.map { it.descendants() }?.flatten() ?: emptyList()) + children
}
