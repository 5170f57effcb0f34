// Stand-in for the native MDF page renderer (not served): draws a plain white page with the
// label that the stand-in page description (its first line of UTF-8 text) gives, e.g. the page
// number. The bitmap and text stores are read and ignored.
package fi.selbenix.editions.reader.rendering

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import java.io.InputStream

object MDFPageRenderer {
    @JvmStatic
    fun renderPage(
        inputMDFInputStream: InputStream,
        inputBitmapStoreInputStream: InputStream,
        textStoreInputStream: InputStream,
        assetsPath: String,
        imageWidth: Int,
        imageHeight: Int,
        fullResLookup: Boolean,
    ): Bitmap? {
        if (imageWidth <= 0 || imageHeight <= 0) return null
        val label = label(inputMDFInputStream, inputBitmapStoreInputStream, textStoreInputStream)
        val bitmap = Bitmap.createBitmap(imageWidth, imageHeight, Bitmap.Config.ARGB_8888)
        drawPage(Canvas(bitmap), label, imageWidth, imageHeight)
        return bitmap
    }

    /** The page cut into [tileStepping] x [tileStepping] tiles, row by row. */
    @JvmStatic
    fun renderTiledPage2(
        inputMDFInputStream: InputStream,
        inputBitmapStoreInputStream: InputStream,
        textStoreInputStream: InputStream,
        assetsPath: String,
        imageWidth: Int,
        imageHeight: Int,
        fullResLookup: Boolean,
        tileStepping: Int,
    ): List<Bitmap>? {
        if (imageWidth < tileStepping || imageHeight < tileStepping || tileStepping <= 0) return null
        val label = label(inputMDFInputStream, inputBitmapStoreInputStream, textStoreInputStream)
        val tileWidth = imageWidth / tileStepping
        val tileHeight = imageHeight / tileStepping
        return (0 until tileStepping * tileStepping).map { index ->
            val x = index % tileStepping
            val y = index / tileStepping
            val width = if (x == tileStepping - 1) imageWidth - x * tileWidth else tileWidth
            val height = if (y == tileStepping - 1) imageHeight - y * tileHeight else tileHeight
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).also {
                val canvas = Canvas(it)
                canvas.translate(-(x * tileWidth).toFloat(), -(y * tileHeight).toFloat())
                drawPage(canvas, label, imageWidth, imageHeight)
            }
        }
    }

    private fun label(mdf: InputStream, bitmapStore: InputStream, textStore: InputStream): String {
        bitmapStore.use { it.readBytes() }
        textStore.use { it.readBytes() }
        return mdf.use { String(it.readBytes(), Charsets.UTF_8) }.lineSequence().firstOrNull()?.trim().orEmpty()
    }

    private fun drawPage(canvas: Canvas, label: String, width: Int, height: Int) {
        canvas.drawColor(Color.WHITE)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.BLACK
            textAlign = Paint.Align.CENTER
            textSize = width / 6f
        }
        canvas.drawText(label, width / 2f, height / 2f, paint)
    }
}
