/*
 * Keeps the image state for one page item and decides when to render it. The thumbnail and the
 * full bitmap are held in Compose state, so UI that reads them updates when a background render
 * finishes. setNewSize picks a target size from the zoom and starts requestImage in the given
 * scope. requestImage runs on the CPU pool, renders the thumbnail once and then, if needed, a
 * tiled image at the current size.
 */
package fi.selbenix.editions.reader.editions.compose

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.IntSize
import fi.selbenix.common.CoroutineContexts
import fi.selbenix.editions.reader.editions.Page
import fi.selbenix.editions.reader.editions.rendering.EditionsReaderImageProvider
import fi.selbenix.editions.reader.editions.rendering.PageBitmap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class PageItemImageState(
    val page: Page,
    private val imageProvider: EditionsReaderImageProvider,
    private val densityDpi: Int,
    private val scope: CoroutineScope
) {

    /**
     * Set only while the thumbnail is being requested, so setNewSize can skip starting a second
     * thumbnail-only render at zoom 1.
     */
    var thumbnailIsRendering = false

    var thumbnail: PageBitmap?
        get() = _thumbnail.value
        set(value) { _thumbnail.value = value }
    private val _thumbnail: MutableState<PageBitmap?> = mutableStateOf(null)

    var bitmap: PageBitmap?
        get() = _bitmap.value
        set(value) { _bitmap.value = value }
    private val _bitmap: MutableState<PageBitmap?> = mutableStateOf(null)

    var size: IntSize = IntSize.Zero; private set
    var position: Offset = Offset.Zero
    var drawSize: IntSize = IntSize.Zero
    val paintContext = PageItemImagePaintContext()
    var useFullRender: Boolean = true

    /**
     * Reads size when the coroutine runs, not when it is launched, so a later setNewSize can
     * change the requested tile size. Once a thumbnail exists, it is never requested again.
     */
    private suspend fun requestImage(useFullRender: Boolean) = withContext(CoroutineContexts.cpuPool) {
        if (thumbnail == null) {
            thumbnailIsRendering = true
            thumbnail = imageProvider.requestThumbnail(page)?.let { PageBitmap.Image(it) }
            thumbnailIsRendering = false
        }

        if (useFullRender) {
            bitmap = imageProvider.requestTiledImage(page, fi.selbenix.common.IntSize(size.width, size.height))
        }
    }

    fun setNewSize(newSize: IntSize, zoom: Float, useFullRender: Boolean) {
        // A zero size never counts as unchanged, so the first real layout always gets through.
        if (this.size != IntSize.Zero && this.size == newSize && this.useFullRender == useFullRender) return

        val wasFullRender = this.useFullRender
        this.useFullRender = useFullRender

        // Below zoom 1 only the flag changes, and nothing is rendered.
        if (zoom < 1.0f) return

        if (zoom == 1.0f) {
            size = newSize
            if (!useFullRender && thumbnailIsRendering) return
            scope.launch { requestImage(useFullRender) }
        }

        if (zoom > 1.0f) {
            // The original size is given at 72 dpi; scale it to the screen density.
            val newAdjustedSize = if (page.originalSize == IntSize.Zero) page.size else
                IntSize(
                    width = (page.originalSize.width * densityDpi / 72f).toInt(),
                    height = (page.originalSize.height * densityDpi / 72f).toInt(),
                )

            // The same size still renders again when moving from thumbnail-only to full rendering.
            // For example, an original size of 595x842 at densityDpi 144 gives 1190x1684 each
            // time.
            if (size == newAdjustedSize && (wasFullRender || !useFullRender)) return

            size = newAdjustedSize
            scope.launch { requestImage(useFullRender) }
        }
    }
}
