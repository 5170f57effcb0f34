/*
 * A page result that is either one bitmap or a tiled bitmap, so one cache map holds both.
 */
package fi.selbenix.editions.reader.editions.rendering

import android.graphics.Bitmap
import fi.selbenix.editions.reader.rendering.TiledBitmap

internal sealed interface PageBitmap {
    data class Image(val bitmap: Bitmap) : PageBitmap
    data class TiledImage(val tiledBitmap: TiledBitmap) : PageBitmap
}
