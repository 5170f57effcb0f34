/*
 * Renders one edition page in Compose: PageItem records where the page sits on screen, passes its
 * size and zoom to a remembered PageItemImageState, and paints that state's bitmap with drawPage.
 * drawPage crops drawing to the part of the page inside the screen limits and maps that part onto
 * a single bitmap or a grid of tiles, falling back to the thumbnail or a gray fill. Layout
 * callbacks write position and size into the shared state that the draw pass reads. While the
 * transition is not in the Pages state, only the thumbnail is drawn and the crossword, link and
 * tap layers are left out.
 */
package fi.selbenix.editions.reader.editions.compose

import android.graphics.Paint
import android.graphics.RectF

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.safeContent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.IntSize

import fi.selbenix.common.Log
import fi.selbenix.editions.reader.editions.EditionsLink
import fi.selbenix.editions.reader.editions.Page
import fi.selbenix.editions.reader.editions.rendering.EditionsReaderImageProvider
import fi.selbenix.editions.reader.editions.rendering.PageBitmap

import kotlinx.coroutines.CoroutineScope

import kotlin.math.roundToInt

/**
 * Draws one page to fill its slot and, only in the Pages transition state, stacks the crossword
 * overlay, the links overlay and tap detection on top of it.
 */
@Composable
internal fun PageItem(
    modifier: Modifier = Modifier,
    imageProvider: EditionsReaderImageProvider,
    page: Page,
    zoom: Float,
    windowSize: IntSize,
    onCrosswordStartsFilling: () -> Unit,
    onLinkClicked: (EditionsLink) -> Unit,
    transition: LayoutTransition
) {
    val coroutineScope = rememberCoroutineScope()
    val context = LocalContext.current
    // Raw dots-per-inch from the display metrics, not the Compose Density object, is what the
    // image state receives.
    val density = context.resources.displayMetrics.densityDpi
    val pageItemImageState = rememberPageItemImageState(
        page = page,
        imageProvider = imageProvider,
        densityDpi = density,
        scope = coroutineScope
    )
    // The draw block reads this counter, so each increment in onGloballyPositioned invalidates the
    // Canvas and forces a redraw with the new position and size.
    val positionPass = remember { mutableIntStateOf(0) }
    val localDensity = LocalDensity.current
    val layoutDirection = LocalLayoutDirection.current
    // Packs the four safe-content inset widths, in pixels, into a Rect's left, top, right and
    // bottom fields; it is not a rectangle on screen, and drawPage only adds or subtracts these
    // widths.
    val safeContentRect =
        WindowInsets.safeContent.run {
            Rect(
                getLeft(
                    density = localDensity,
                    layoutDirection = layoutDirection
                ).toFloat(),
                getTop(localDensity).toFloat(),
                getRight(
                    density = localDensity,
                    layoutDirection = layoutDirection
                ).toFloat(),
                getBottom(localDensity).toFloat()
            )
        }

    // True for every transition state other than Pages, for example while the layout is animating
    // between modes.
    val shouldOnlyDrawThumbnail = transition.state != LayoutTransition.State.Pages

    Box(
        modifier = modifier
            .fillMaxSize()
            .onGloballyPositioned { layoutCoordinates ->
                pageItemImageState.value.position =
                    layoutCoordinates.localToRoot(Offset.Zero)
                // Position is in root coordinates and drawSize is the page slot size; drawPage
                // relies on both to decide which part of the page is on screen.
                pageItemImageState.value.drawSize = layoutCoordinates.size
                positionPass.intValue++
            }
    ) {
        // Keyed on the thumbnail flag so a state change reports the size again.
        key(shouldOnlyDrawThumbnail) {
        // onSizeChanged passes the current zoom and the full-render flag, so a switch between
        // thumbnail and full mode, which recreates this Canvas through the key, reports the size
        // again with the new flag.
        Canvas(
            modifier = Modifier
                .fillMaxSize()
                .clipToBounds()
                .onSizeChanged { size ->
                    pageItemImageState.value.setNewSize(
                        newSize = size,
                        zoom = zoom,
                        useFullRender = !shouldOnlyDrawThumbnail
                    )
                }
        ) {
            // Reading positionPass here ties the draw to each layout position pass.
            drawPage(
                state = pageItemImageState.value,
                drawState = positionPass.intValue,
                screenSize = windowSize,
                safeContentInsets = safeContentRect,
                forceThumbnail = shouldOnlyDrawThumbnail
            )
        }
        }
        // Overlays and taps exist only in full mode; leaving Pages removes them from composition
        // together with their remembered state.
        if (!shouldOnlyDrawThumbnail) {
            val puzzleManager = rememberPuzzleManager(
                page = page,
                didStartFillingPuzzle = onCrosswordStartsFilling
            )
            if (puzzleManager != null) {
                CrosswordsOverlay(
                    screenSize = windowSize,
                    puzzleManager = puzzleManager
                )
            }
            val linksOverlayState = rememberLinksOverlayState(
                page = page,
                onLinkClicked = onLinkClicked
            )
            LinksOverlay(linksOverlayState)
            // Each tap goes to the puzzle manager, if there is one, and then to the links overlay;
            // both receive it and neither blocks the other.
            TapDetection { offset ->
                puzzleManager?.handleTap(offset)
                linksOverlayState.handleTap(offset)
            }
        }
    }
}

/**
 * Draws only the on-screen part of the page: it computes the visible rectangle in root
 * coordinates, shifts it into this Canvas's local space, then copies the matching region of the
 * bitmap or tiles; with no bitmap it fills the area with dark gray. debug adds outlines and text
 * on the same shared paint.
 */
internal fun DrawScope.drawPage(
    state: PageItemImageState,
    drawState: Int,
    screenSize: IntSize,
    safeContentInsets: Rect,
    forceThumbnail: Boolean = false,
    debug: Boolean = false
) {
    drawContext.canvas.nativeCanvas.apply {
        val paint = with(state) { paintContext.paint }
        // Visible bounds start as the page's full extent in root coordinates.
        var visibleLeft = state.position.x
        var visibleTop = state.position.y
        var visibleRight = state.position.x + state.drawSize.width
        var visibleBottom = state.position.y + state.drawSize.height
        visibleLeft =
            visibleLeft.coerceAtLeast(0f)
        visibleTop =
            visibleTop.coerceAtLeast(0f)
        // Don't be too greedy on the right and bottom, limit drawing to the screen.
        visibleRight =
            visibleRight.coerceAtMost(screenSize.width + safeContentInsets.left + safeContentInsets.right)
        // Example: position.x = -300, width 1000, screen 1080 with no insets gives visibleLeft 0
        // and visibleRight 700.
        visibleBottom =
            visibleBottom.coerceAtMost(screenSize.height + safeContentInsets.top + safeContentInsets.bottom)
        // Subtracting the position turns the visible bounds into Canvas-local coordinates; the
        // example above becomes left 300, right 1000.
        val drawRect =
            Rect(
                left =
                    visibleLeft + -state.position.x,
                top =
                    visibleTop + -state.position.y,
                right = visibleRight + -state.position.x,
                bottom =
                    visibleBottom + -state.position.y
            )
        // In thumbnail mode the thumbnail is used even if a full bitmap exists; otherwise the full
        // bitmap is preferred and the thumbnail is the fallback.
        val pageBitmap = if (forceThumbnail) state.thumbnail else state.bitmap ?: state.thumbnail

        if (pageBitmap != null) {
            with(drawRect) {
                val left = left
                val right = right
                val top = top
                val bottom = bottom
                // A page that is fully off screen gives a zero or negative width or height, and
                // nothing is drawn.
                if (left >= right || top >= bottom) {
                    return@with
                }
                val sourceRect =
                    RectF(left, top, right, bottom)
                when (pageBitmap) {
                    is PageBitmap.Image -> {
                        // destRect holds bitmap pixel coordinates and is passed as drawBitmap's
                        // source, while sourceRect is the Canvas target; for example, drawSize
                        // width 1000 and bitmap width 2000 map local left 300 to bitmap x 600.
                        val destRect = android.graphics.Rect(
                            (left * pageBitmap.bitmap.width / state.drawSize.width).roundToInt(),
                            (top * pageBitmap.bitmap.height / state.drawSize.height).roundToInt(),
                            (right * pageBitmap.bitmap.width / state.drawSize.width).roundToInt(),
                            (bottom * pageBitmap.bitmap.height / state.drawSize.height).roundToInt()
                        )
                        drawBitmap(pageBitmap.bitmap, destRect, sourceRect, paint)
                        if (debug) {
                            // area inside destRect
                            paint.textSize = 40f
                            drawText("$destRect - ${destRect.width()}x${destRect.height()}", left + 20f, top + 20f + paint.textSize, paint)
                            // area inside sourceRect
                            drawText("$sourceRect - ${sourceRect.width()}x${sourceRect.height()}", left + 20f, top + 20f + paint.textSize * 2 + 10, paint)
                        }
                    }

                    is PageBitmap.TiledImage -> {
                        // The tiles form a divider-by-divider grid stored row by row, covering a
                        // virtual image of width by height pixels.
                        val bitmaps = pageBitmap.tiledBitmap.bitmaps
                        val width = pageBitmap.tiledBitmap.width
                        val height = pageBitmap.tiledBitmap.height
                        val divider = pageBitmap.tiledBitmap.divider
                        // Whole-pixel tile size; any remainder is absorbed by the last column and
                        // row.
                        val widthPerTile = (width / divider)
                        val heightPerTile = (height / divider)
                        // The visible area in the virtual image's pixel coordinates, scaled as in
                        // the single-bitmap case.
                        val destRect = android.graphics.Rect(
                            (left * width / state.drawSize.width).roundToInt(),
                            (top * height / state.drawSize.height).roundToInt(),
                            (right * width / state.drawSize.width).roundToInt(),
                            (bottom.toFloat() * height / state.drawSize.height).roundToInt()
                        )
                        var tilesDrawn = 0
                        // Index i sits at row i / divider and column i % divider; with divider 3,
                        // index 5 is row 1, column 2.
                        bitmaps.indices.forEach { i ->
                            val y = i / divider
                            val x = i % divider
                            // The tile's bounds within the virtual image; with width 1001 and
                            // divider 2 the columns span 0 to 500 and 500 to 1001.
                            val tileOriginRect = android.graphics.Rect(
                                x * widthPerTile,
                                y * heightPerTile,
                                if (x == (divider - 1)) width else x * widthPerTile + widthPerTile,
                                if (y == (divider - 1)) height else y * heightPerTile + heightPerTile
                            )
                            val bitmap = bitmaps[i]
                            // Clips the tile to the visible area; when they do not overlap, left
                            // passes right or top passes bottom and the rect is empty.
                            val intersectionOriginRect = android.graphics.Rect(
                                (tileOriginRect.left).coerceAtLeast(destRect.left),
                                (tileOriginRect.top).coerceAtLeast(destRect.top),
                                (tileOriginRect.right).coerceAtMost(destRect.right),
                                (tileOriginRect.bottom).coerceAtMost(destRect.bottom)
                            )
                            // If this tile does not draw anything we will discard tile.
                            if (!intersectionOriginRect.isEmpty) {
                                // The tile's visible part is scaled back to Canvas coordinates;
                                // these products are whole numbers divided in Int, so they round
                                // down before becoming Float.
                                tilesDrawn++
                                val targetRect = RectF(
                                    (intersectionOriginRect.left * state.drawSize.width / width).toFloat(),
                                    (intersectionOriginRect.top * state.drawSize.height / height).toFloat(),
                                    (intersectionOriginRect.right * state.drawSize.width / width).toFloat(),
                                    (intersectionOriginRect.bottom * state.drawSize.height / height).toFloat()
                                )
                                // The same visible part measured from the tile's own origin, which
                                // is the region copied from this tile bitmap.
                                val sourceRect = android.graphics.Rect(
                                    intersectionOriginRect.left - tileOriginRect.left,
                                    intersectionOriginRect.top - tileOriginRect.top,
                                    intersectionOriginRect.right - tileOriginRect.left,
                                    intersectionOriginRect.bottom - tileOriginRect.top
                                )
                                // Here the source is the tile region and the target is the Canvas
                                // rectangle, in drawBitmap's usual order.
                                drawBitmap(
                                    bitmap,
                                    sourceRect,
                                    targetRect,
                                    paint
                                )
                                if (debug) {
                                    paint.color = (android.graphics.Color.RED)
                                    paint.strokeWidth = 2f
                                    paint.style = Paint.Style.STROKE
                                    drawRect(targetRect, paint)
                                }
                            }
                        }
                        if (debug) {
                            paint.textSize = 40f
                            paint.style = Paint.Style.FILL
                            drawText("Tiles: $tilesDrawn of ${bitmaps.size}", left + 20f, top + 20f + paint.textSize, paint)
                            Log.debug("Drawing tiles: $tilesDrawn of ${bitmaps.size}")
                        }
                    }
                }
            }
        } else {
            // Without any bitmap the visible area is painted dark gray with the shared paint.
            paint.color =
                android.graphics.Color.DKGRAY
            drawRect(drawRect.left, drawRect.top, drawRect.right, drawRect.bottom, paint)
        }

        // The cyan debug outline sits 20 pixels plus each inset inside the visible area.
        if (debug) {
            // draw the area inside safeContentInsets as cyan stroke rect
            paint.strokeWidth = 4f
            paint.style = Paint.Style.STROKE
            paint.color = (android.graphics.Color.CYAN)
            drawContext.canvas.nativeCanvas.drawRect(
                drawRect.left + 20f + safeContentInsets.left,
                drawRect.top + 20f + safeContentInsets.top,
                drawRect.right - 20f - safeContentInsets.right,
                drawRect.bottom - 20f - safeContentInsets.bottom,
                paint
            )
        }
    }
}

/**
 * remember has no keys, so the state is built once for this composition slot, and later changes to
 * page, imageProvider, densityDpi or scope do not replace it.
 */
@Composable
internal fun rememberPageItemImageState(
    page: Page,
    imageProvider: EditionsReaderImageProvider,
    densityDpi: Int,
    scope: CoroutineScope
) = remember {
    // PageItem changes fields on this value in place rather than assigning a new one.
    mutableStateOf(
        PageItemImageState(
            page = page,
            imageProvider = imageProvider,
            densityDpi = densityDpi,
            scope = scope
        )
    )
}
