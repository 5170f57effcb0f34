/*
 * Overlays for one page: link areas with tap hit-testing, crossword cell selection with letter
 * entry and a fill-in reminder, and a tap detector that leaves gestures to the swiper.
 * LinksOverlayState and PuzzleManager both convert rectangles from page points to pixels through
 * drawSize. The composables set drawSize from the size they were measured or drawn at. Until that
 * happens every rectangle has zero size, so no tap hits. Offsets passed to handleTap must be in
 * the same pixel space as drawSize.
 */
package fi.selbenix.editions.reader.editions.compose

import android.content.SharedPreferences
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.toSize
import fi.selbenix.common.utils.AndroidVersionUtils
import fi.selbenix.editions.R
import fi.selbenix.editions.reader.EditionsReader
import fi.selbenix.editions.reader.crosswords.CrosswordsPageModel
import fi.selbenix.editions.reader.editions.EditionsLink
import fi.selbenix.editions.reader.editions.Page
import kotlin.math.roundToInt

/** Maps between a page's points (its original size) and the pixels it is drawn at. */
private fun Page.pointsToPixels(rect: Rect, drawSize: Size): Rect {
    // The axes are scaled separately, and the original size is clamped to at least 1 to avoid
    // division by zero. Example: a 595-point-wide page drawn 1190 px wide gives scaleX 2, so a
    // link at left 100 lands at 200 px.
    val scaleX = drawSize.width / originalSize.width.coerceAtLeast(1)
    val scaleY = drawSize.height / originalSize.height.coerceAtLeast(1)
    return Rect(rect.left * scaleX, rect.top * scaleY, rect.right * scaleX, rect.bottom * scaleY)
}

/** The links of a page; a tap inside one opens it. */
class LinksOverlayState(private val page: Page, private val onLinkClicked: (EditionsLink) -> Unit) {
    /**
     * LinksOverlay rewrites this value on every draw, keeping hit-testing in step with the last
     * drawn size.
     */
    var drawSize: Size = Size.Zero

    /**
     * The rectangles are recomputed on each call from the current drawSize; a page with null links
     * gives an empty list.
     */
    fun linkRects(): List<Pair<EditionsLink, Rect>> = page.links.orEmpty().map {
        it to page.pointsToPixels(Rect(it.left, it.top, it.left + it.width, it.top + it.height), drawSize)
    }

    fun handleTap(offset: Offset) {
        // When links overlap, the first one in the page's list wins; a tap outside every link does
        // nothing.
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
 * user started filling the puzzle. The selected cell takes the letters typed. While the page is
 * shown, a reminder that the crossword can be filled shows until a cell is tapped, as long as
 * fewer than [remindersLimit] reminders have shown (counted in [prefs]).
 */
class PuzzleManager(
    private val page: Page,
    private val cells: List<CrosswordsPageModel.Cell>,
    private val didStartFillingPuzzle: () -> Unit,
    private val prefs: SharedPreferences,
    private val remindersLimit: Int,
) {
    /**
     * This is Compose state, so changing it recomposes the overlay and redraws the selection at
     * the new scale.
     */
    var drawSize by mutableStateOf(Size.Zero)
    var selectedCell by mutableStateOf<CrosswordsPageModel.Cell?>(null)
        private set
    /**
     * Letters are keyed by cell, so typing into a filled cell replaces its letter.
     */
    val letters = mutableStateMapOf<CrosswordsPageModel.Cell, Char>()
    var showsReminder by mutableStateOf(false)
        private set
    /**
     * started makes didStartFillingPuzzle fire at most once per manager. shown holds the last
     * centred value, so pageShown reacts only to changes.
     */
    private var started = false
    private var shown = false

    /**
     * The cell's r must hold exactly four values [x, y, width, height] in points; otherwise the
     * cell cannot be tapped or drawn. Example: [10, 20, 30, 30] gives the point rectangle (10, 20,
     * 40, 50) before scaling.
     */
    fun cellRect(cell: CrosswordsPageModel.Cell): Rect? {
        val r = cell.r?.takeIf { it.size == 4 } ?: return null
        return page.pointsToPixels(Rect(r[0], r[1], r[0] + r[2], r[1] + r[3]), drawSize)
    }

    fun handleTap(offset: Offset) {
        // A tap that misses every cell is ignored and keeps the current selection; any hit also
        // hides the reminder.
        val cell = cells.firstOrNull { cellRect(it)?.contains(offset) == true } ?: return
        selectedCell = cell
        showsReminder = false
        if (!started) {
            started = true
            didStartFillingPuzzle()
        }
    }

    /** The last letter of [text] goes into the selected cell. */
    fun enterText(text: String) {
        val cell = selectedCell ?: return
        // Non-letters are skipped and the letter is uppercased, so "ab1" stores 'B'. Empty text,
        // or no selected cell, changes nothing.
        text.lastOrNull { it.isLetter() }?.let { letters[cell] = it.uppercaseChar() }
    }

    /** Each time the page comes to the screen's middle, the reminder shows if the limit allows. */
    fun pageShown(centred: Boolean) {
        // Layout calls this repeatedly, so only transitions count. Going from false to true may
        // show the reminder, true to true returns at once, and true to false hides it.
        if (centred == shown) return
        shown = centred
        if (!centred) {
            showsReminder = false
            return
        }
        // The count lives in preferences and is not tied to a page or edition. With a limit of 3,
        // the fourth time any crossword page is centred shows no reminder.
        val reminders = prefs.getInt(REMINDERS_SHOWN, 0)
        if (reminders < remindersLimit) {
            prefs.edit().putInt(REMINDERS_SHOWN, reminders + 1).apply()
            showsReminder = true
        }
    }

    private companion object {
        const val REMINDERS_SHOWN = "crosswordsInteractiveRemindersShown"
    }
}

/** Null when the page has no crossword or crosswords are off. */
@Composable
fun rememberPuzzleManager(page: Page, didStartFillingPuzzle: () -> Unit): PuzzleManager? {
    val context = LocalContext.current
    // Keyed on the page, so the configuration and cells are read once per page and the manager's
    // state survives recomposition.
    return remember(page) {
        val config = if (EditionsReader.isConfigured) EditionsReader.instance.configuration?.crosswordsConfig else null
        val cells = page.crosswordsModel?.crosswords?.cells
        // An unconfigured SDK gives a null config, which, like crosswords being off or there being
        // no cells, yields no manager.
        if (config?.enabled == true && !cells.isNullOrEmpty()) {
            // No limit configured means no reminders.
            PuzzleManager(page, cells, didStartFillingPuzzle, AndroidVersionUtils.legacyPreferences(context), config.interactiveRemindersLimit ?: 0)
        } else null
    }
}

/** The page counts as shown while it covers the middle of the screen. */
@Composable
fun CrosswordsOverlay(screenSize: IntSize, puzzleManager: PuzzleManager) {
    Box(
        Modifier
            .fillMaxSize()
            .onSizeChanged { puzzleManager.drawSize = it.toSize() }
            .onGloballyPositioned {
                // The check runs on every layout or position change and compares the page bounds
                // in root coordinates with the centre of screenSize.
                puzzleManager.pageShown(it.boundsInRoot().contains(Offset(screenSize.width / 2f, screenSize.height / 2f)))
            }
    ) {
        Canvas(Modifier.fillMaxSize()) {
            // Only the selected cell is outlined; with no selection, or a cell without a valid
            // rectangle, nothing is drawn.
            val rect = puzzleManager.selectedCell?.let { puzzleManager.cellRect(it) } ?: return@Canvas
            drawRect(Color(0xFF00AAEB), rect.topLeft, rect.size, style = Stroke(width = 3f))
        }
        val density = LocalDensity.current
        // Each letter sits in a box matching its cell, with a font 70% of the cell height; a 40 px
        // cell gets a 28 px font, converted to sp.
        puzzleManager.letters.forEach { (cell, letter) ->
            val rect = puzzleManager.cellRect(cell) ?: return@forEach
            with(density) {
                Box(
                    Modifier
                        .offset { IntOffset(rect.left.roundToInt(), rect.top.roundToInt()) }
                        .size(rect.width.toDp(), rect.height.toDp()),
                    contentAlignment = Alignment.Center
                ) {
                    Text(letter.toString(), color = Color.Black, fontSize = (rect.height * 0.7f).toSp())
                }
            }
        }
        if (puzzleManager.showsReminder) {
            Text(
                stringResource(R.string.ui_crosswords_reminder),
                Modifier.align(Alignment.BottomCenter).background(Color(0xCC000000)).padding(12.dp),
                color = Color.White
            )
        }
        val selectedCell = puzzleManager.selectedCell
        if (selectedCell != null) {
            // Takes the keyboard's letters; it keeps no text of its own.
            val focusRequester = remember { FocusRequester() }
            val keyboard = LocalSoftwareKeyboardController.current
            // The value stays "", so each change passes only what the keyboard just added. Its 1
            // dp size and zero alpha keep it invisible but still focusable.
            BasicTextField("", puzzleManager::enterText, Modifier.size(1.dp).alpha(0f).focusRequester(focusRequester))
            // Keyed on the cell, so every new selection takes focus again and shows the keyboard.
            LaunchedEffect(selectedCell) {
                focusRequester.requestFocus()
                keyboard?.show()
            }
        }
    }
}

/** Hears taps without taking them from the swiper's own gesture handling. */
@Composable
fun TapDetection(onTap: (Offset) -> Unit) {
    Box(
        Modifier
            .fillMaxSize()
            .pointerInput(Unit) {
                // requireUnconsumed = false lets this see downs that other handlers already
                // consumed, and nothing here consumes events. A cancelled gesture gives null and
                // no tap. Only movement within touch slop is checked, not time, so a long press
                // that stays still also counts.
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
