/*
 * Sealed set of data node kinds; FallbackImage is its only case.
 */
package fi.selbenix.common.appconfig.n3k

sealed interface DataNode {
    data class FallbackImage(val fallbackImage: FallbackImageNode) : DataNode
}
