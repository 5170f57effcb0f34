/*
 * Pairs the chosen image content with a flag marking it as fallback.
 */
package fi.selbenix.maggio.library.n3k

data class ImageSelectionInfo(
    val imageContent: DisplayItem.Image.ImageContent,
    val isFallback: Boolean = false
)
