/*
 * Finds the first section title, in map order, whose id set contains a publisher id, and returns
 * null when none matches or the map is empty.
 */
package fi.selbenix.maggio.library.news

internal class ArticleSectionMap(private val map: Map<String, Set<String>>) {
  fun sectionForArticle(publisherId: String): String? {
    for ((sectionTitle, publisherIds) in map) {
      if (publisherId in publisherIds) return sectionTitle
    }
    return null
  }

  companion object {
    fun empty(): ArticleSectionMap {
      return ArticleSectionMap(emptyMap())
    }
  }
}
