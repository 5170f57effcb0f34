/*
 * Small list helpers: merge nullable maps into one insertion-ordered map, and take a leading
 * sublist capped at the list size.
 */
package fi.selbenix.common.extensions

import java.util.LinkedHashMap

fun <K, V> List<Map<K, V>?>.flatten(): Map<K, V> {
    val ret = LinkedHashMap<K, V>()
    for (map in this) {
        if (map != null) {
            // Later maps overwrite earlier values for the same key, and null maps are skipped.
            ret.putAll(map)
        }
    }
    return ret
}

fun <T> List<T>.prefix(toIndex: Int): List<T> {
    return when {
        toIndex < this.size -> subList(0, toIndex)
        else -> subList(0, this.size)
    }
}
