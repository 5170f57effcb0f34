package fi.selbenix.editions.reader.editions.compose

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.IntSize
import fi.selbenix.editions.reader.EditionsReader
import fi.selbenix.editions.reader.crosswords.CrosswordsPageModel
import fi.selbenix.editions.reader.editions.EditionsLink
import fi.selbenix.editions.reader.editions.Page

/** Maps between a page's points (its original size) and the pixels it is drawn at. */
private fun Page.pointsToPixels(rect: Rect, drawSize: Size): Rect {
    val scaleX = drawSize.width / originalSize.width.coerceAtLeast(1)
    val scaleY = drawSize.height / originalSize.height.coerceAtLeast(1)
    return Rect(rect.left * scaleX, rect.top * scaleY, rect.right * scaleX, rect.bottom * scaleY)
}

/** The links of a page; a tap inside one opens it. */
class LinksOverlayState(private val page: Page, private val onLinkClicked: (EditionsLink) -> Unit) {
    var drawSize: Size = Size.Zero

    fun linkRects(): List<Pair<EditionsLink, Rect>> = page.links.orEmpty().map {
        it to page.pointsToPixels(Rect(it.left, it.top, it.left + it.width, it.top + it.height), drawSize)
    }

    fun handleTap(offset: Offset) {
        linkRects().firstOrNull { (_, rect) -> rect.contains(offset) }?.let { onLinkClicked(it.first) }
    }
}

@Composable
fun rememberLinksOverlayState(page: Page, onLinkClicked: (EditionsLink) -> Unit): LinksOverlayState =
    remember(page) { LinksOverlayState(page, onLinkClicked) }

@Composable
fun LinksOverlay(state: LinksOverlayState) {
    Canvas(Modifier.fillMaxSize()) {
        state.drawSize = size
        state.linkRects().forEach { (_, rect) ->
            drawRect(Color(0x220077CC), rect.topLeft, rect.size)
        }
    }
}

/**
 * The crossword cells of a page. Tapping a cell selects it; the first selection tells that the
 * user started filling the puzzle.
 */
class PuzzleManager(
    private val page: Page,
    private val cells: List<CrosswordsPageModel.Cell>,
    private val didStartFillingPuzzle: () -> Unit,
) {
    var drawSize: Size = Size.Zero
    var selectedCell by mutableStateOf<CrosswordsPageModel.Cell?>(null)
        private set
    private var started = false

    fun cellRect(cell: CrosswordsPageModel.Cell): Rect? {
        val r = cell.r?.takeIf { it.size == 4 } ?: return null
        return page.pointsToPixels(Rect(r[0], r[1], r[0] + r[2], r[1] + r[3]), drawSize)
    }

    fun handleTap(offset: Offset) {
        val cell = cells.firstOrNull { cellRect(it)?.contains(offset) == true } ?: return
        selectedCell = cell
        if (!started) {
            started = true
            didStartFillingPuzzle()
        }
    }
}

/** Null when the page has no crossword or crosswords are off. */
@Composable
fun rememberPuzzleManager(page: Page, didStartFillingPuzzle: () -> Unit): PuzzleManager? = remember(page) {
    val enabled = EditionsReader.isConfigured && EditionsReader.instance.configuration?.crosswordsConfig?.enabled == true
    val cells = page.crosswordsModel?.crosswords?.cells
    if (enabled && !cells.isNullOrEmpty()) PuzzleManager(page, cells, didStartFillingPuzzle) else null
}

@Composable
fun CrosswordsOverlay(screenSize: IntSize, puzzleManager: PuzzleManager) {
    Canvas(Modifier.fillMaxSize()) {
        puzzleManager.drawSize = size
        val rect = puzzleManager.selectedCell?.let { puzzleManager.cellRect(it) } ?: return@Canvas
        drawRect(Color(0xFF00AAEB), rect.topLeft, rect.size, style = Stroke(width = 3f))
    }
}

/** Hears taps without taking them from the swiper's own gesture handling. */
@Composable
fun TapDetection(onTap: (Offset) -> Unit) {
    Box(
        Modifier
            .fillMaxSize()
            .pointerInput(Unit) {
                awaitEachGesture {
                    val down = awaitFirstDown(requireUnconsumed = false)
                    val up = waitForUpOrCancellation() ?: return@awaitEachGesture
                    if ((up.position - down.position).getDistance() < viewConfiguration.touchSlop) {
                        onTap(up.position)
                    }
                }
            }
    )
}
