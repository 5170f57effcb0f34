package fi.selbenix.editions.reader.rendering

import android.graphics.Bitmap

/**
 * A page image of [width] x [height] pixels cut into [divider] x [divider] tiles, stored row by
 * row.
 */
class TiledBitmap(val bitmaps: List<Bitmap>, val width: Int, val height: Int, val divider: Int) {
    fun sizeOf(): Int = bitmaps.sumOf { it.byteCount }
}
