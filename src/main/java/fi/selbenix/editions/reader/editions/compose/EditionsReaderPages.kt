/*
 * Draws the edition reader: a table-of-contents drawer wraps a Scaffold whose toolbar fades out
 * and whose grid button fades in as the layout transition progresses. Inside, Swiper is a
 * LazyLayout that composes only the items inside the state's current boundaries. It sizes each
 * item exactly to its layout rect and places it shifted by the state's scroll offset. Zoom, pan,
 * fling and tap gestures go straight to EditionsReaderPagesState, and one TouchConnection is
 * shared by the gesture detector and the item provider. Each spread composable draws its pages
 * with PageItem, then GridItemOverlay adds a selection border and bookmark button outside Pages
 * mode.
 */
package fi.selbenix.editions.reader.editions.compose

import android.annotation.SuppressLint
import android.net.Uri
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.layout.LazyLayout
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.sharp.Menu
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.Placeable
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp
import fi.selbenix.editions.reader.bookmarks.BookmarksGateway
import fi.selbenix.editions.reader.editions.EditionsReaderModel
import fi.selbenix.editions.reader.editions.EditionsSpreadModel
import fi.selbenix.editions.reader.editions.LegacyEdition
import fi.selbenix.editions.reader.editions.analytics.AnalyticsCollector
import fi.selbenix.editions.reader.editions.analytics.EditionsReaderEvent
import java.util.UUID
import kotlinx.coroutines.launch

/**
 * Single-page spread: the crossword callback captures back.page so the interactor learns which
 * page started filling.
 */
@Composable
internal fun BackSpread(back: EditionsSpreadModel.Back, spreadInteractor: SpreadInteractor) {
    PageItem(
        imageProvider = spreadInteractor.imageProvider,
        page = back.page,
        zoom = spreadInteractor.zoom,
        windowSize = spreadInteractor.windowSize,
        onCrosswordStartsFilling = { spreadInteractor.didStartFillingCrossword(back.page) },
        onLinkClicked = spreadInteractor.onLinkClicked,
        transition = spreadInteractor.transition
    )
    // Emitted after the page, so its placeable is placed later at the same spot and zIndex and
    // draws on top.
    GridItemOverlay(back, spreadInteractor)
}

/**
 * Same structure as BackSpread, but for the cover page.
 */
@Composable
internal fun CoverSpread(cover: EditionsSpreadModel.Cover, spreadInteractor: SpreadInteractor) {
    PageItem(
        imageProvider = spreadInteractor.imageProvider,
        page = cover.page,
        zoom = spreadInteractor.zoom,
        windowSize = spreadInteractor.windowSize,
        onCrosswordStartsFilling = { spreadInteractor.didStartFillingCrossword(cover.page) },
        onLinkClicked = spreadInteractor.onLinkClicked,
        transition = spreadInteractor.transition
    )
    GridItemOverlay(cover, spreadInteractor)
}

@SuppressLint("UnusedMaterial3ScaffoldPaddingParameter")
@Composable
internal fun EditionsReaderPages(
    model: EditionsReaderModel,
    state: EditionsReaderPagesState,
    modifier: Modifier = Modifier,
    gridButtonClicked: () -> Unit,
    analyticsCollector: AnalyticsCollector,
    onLinkClicked: (Uri) -> Unit,
    edition: LegacyEdition,
    bookmarksGateway: BookmarksGateway?,
    onEvent: (EditionsReaderEvent) -> Unit
) {
    // Open and close are suspend calls, which is why the toolbar button launches them in the
    // remembered coroutine scope.
    val drawerState = rememberDrawerState(DrawerValue.Closed)
    val scope = rememberCoroutineScope()

    // A tapped table-of-contents entry is wrapped in Position and handed to the same navigation
    // the grid tap uses.
    TableOfContentsDrawer(
        drawerState = drawerState,
        model = model,
        onPositionClicked = { pos: UUID -> state.goToPositionFromTapOnGrid(Position(pos)) },
        onToolbarClicked = onEvent,
        content = { drawerIsAvailable ->
            Scaffold(
                topBar = {
                    if (state.mode != LayoutTransition.State.Pages) {
                        // The toolbar exists only outside Pages mode, and its alpha falls as
                        // progress rises: progress 0 is fully opaque, 0.75 leaves 0.25, 1 is
                        // invisible.
                        ToolBar(
                            modifier = Modifier.alpha(1 - state.layoutInfo.value.transition.progress),
                            model = model,
                            drawerIsAvailable = drawerIsAvailable,
                            onDrawerButtonClicked = { scope.launch { if (drawerState.isOpen) { drawerState.close() } else { drawerState.open() } } }
                        )
                    }
                },
                content = { _ ->
                    Box(
                        modifier
                            .background(Color.Black)
                            .fillMaxSize(),
                        contentAlignment = Alignment.TopStart
                    ) {
                        Swiper(
                            state = state,
                            modifier = modifier,
                            analyticsCollector = analyticsCollector,
                            onLinkClicked = onLinkClicked,
                            edition = edition,
                            bookmarksGateway = bookmarksGateway
                        )

                        // The alpha is the inverse of the toolbar's: at progress 0.25 the toolbar
                        // shows at 0.75 and this button at 0.25, so the two cross-fade.
                        GridButton(
                            modifier = Modifier
                                .size(50.dp, 50.dp)
                                .alpha(state.layoutInfo.value.transition.progress)
                                .align(Alignment.TopEnd),
                            onClick = gridButtonClicked
                        )
                    }
                }
            )
        }
    )
}

@Composable
fun GridButton(modifier: Modifier = Modifier, onClick: () -> Unit) {
    // Color 0x66000000 is a translucent black backdrop so the white icon stays visible over page
    // images.
    IconButton(
        onClick = onClick,
        modifier = modifier
            .background(Color(0x66000000))
            .size(50.dp),
        content = { Icon(imageVector = Icons.Sharp.Menu, contentDescription = "grid", tint = Color.White) }
    )
}

@Composable
internal fun GridItemOverlay(spread: EditionsSpreadModel, spreadInteractor: SpreadInteractor) {
    // In Pages mode nothing is drawn, so the border and the bookmark appear only in the other
    // transition states.
    if (spreadInteractor.transition.state == LayoutTransition.State.Pages) {
        return
    }
    if (spreadInteractor.isSelected && spreadInteractor.transition.state != LayoutTransition.State.Pages) {
        val max = 1f
        // The border fades with the transition: fully visible at progress 0, gone at 1.
        SelectedBorder(alpha = max - spreadInteractor.transition.progress)
        val gateway = spreadInteractor.bookmarksGateway
        if (gateway != null) {
            // Shown only when a bookmarks gateway exists, and it fades three times faster than the
            // border: progress 0.2 gives alpha 0.4, and it reaches 0 at progress one third.
            BookmarkButton(
                model = spread,
                edition = spreadInteractor.edition,
                bookmarksGateway = gateway,
                modifier = Modifier.alpha(max - spreadInteractor.transition.progress * 3f)
            )
        }
    }
}

@Composable
fun SelectedBorder(alpha: Float) {
    Canvas(
        Modifier
            .fillMaxSize()
            .alpha(alpha)) {
        // The stroke is centred on the rectangle's edge, so the rect is inset by half the
        // thickness on each side. With width 400px and thickness 10px, topLeft is 5 and the width
        // is 390, so the stroke spans exactly 0 to 400.
        val strokeWidth = size.width
        val strokeHeight = size.height
        val thickness = 5.dp.toPx()
        val style = Stroke(thickness)
        val gap = thickness / 2
        drawRect(
            color = Color(0xFF00AAEB),
            topLeft = Offset(gap, gap),
            size = Size(strokeWidth - thickness, strokeHeight - thickness),
            style = style
        )
    }
}

@Composable
internal fun SpreadItem(spread: EditionsSpreadModel.Spread, spreadInteractor: SpreadInteractor) {
    // Both pages take weight 1f, so the row's width splits evenly between left and right.
    Row(
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        PageItem(
            modifier = Modifier.weight(1f),
            imageProvider = spreadInteractor.imageProvider,
            page = spread.left,
            zoom = spreadInteractor.zoom,
            windowSize = spreadInteractor.windowSize,
            onCrosswordStartsFilling = { spreadInteractor.didStartFillingCrossword(spread.left) },
            onLinkClicked = spreadInteractor.onLinkClicked,
            transition = spreadInteractor.transition
        )
        PageItem(
            modifier = Modifier.weight(1f),
            imageProvider = spreadInteractor.imageProvider,
            page = spread.right,
            zoom = spreadInteractor.zoom,
            windowSize = spreadInteractor.windowSize,
            onCrosswordStartsFilling = { spreadInteractor.didStartFillingCrossword(spread.right) },
            onLinkClicked = spreadInteractor.onLinkClicked,
            transition = spreadInteractor.transition
        )
    }
    GridItemOverlay(spread, spreadInteractor)
}

@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun Swiper(
    state: EditionsReaderPagesState,
    modifier: Modifier = Modifier,
    analyticsCollector: AnalyticsCollector,
    onLinkClicked: (Uri) -> Unit,
    edition: LegacyEdition,
    bookmarksGateway: BookmarksGateway?,
) {
    // Remembered so the same connection survives recomposition and links the gesture detector with
    // the items the provider builds.
    val touchConnection = remember { TouchConnection() }
    // Rebuilt on every recomposition with the current arguments; link clicks turn the url string
    // into a Uri before reaching the caller.
    val itemProvider = EditionsReaderPagesItemProvider(state, analyticsCollector, { onLinkClicked(Uri.parse(it.url)) }, touchConnection, edition, bookmarksGateway)
    LazyLayout(
        itemProvider = { itemProvider },
        modifier =
        modifier
            .pointerInput(Unit) {
                // The predicate handed to the detector is true only while the mode is not Pages.
                val config = DetectZoomGesturesAndFlingConfig(
                    shouldDetectGesture = { state.mode != LayoutTransition.State.Pages },
                )
                // Every recognised gesture is forwarded to the state. When an interaction ends,
                // moveToStablePosition settles the layout using the value the detector passes.
                detectZoomGesturesAndFling(
                    touchConnection = touchConnection,
                    config = config,
                    onZoom = { centroid, pan, gestureZoom, _ -> state.onZoom(centroid, gestureZoom, pan) },
                    onFling = { state.onFling(it) },
                    onPan = { down, change -> state.onDrag(down, change)},
                    onTap = { state.onTap(it) },
                    onDoubleTap = { state.onDoubleTap(it) },
                    onTouched = { state.onTouched() },
                    onInteractionFinished = { state.moveToStablePosition(it) }
                )
            },
        measurePolicy = { constraints ->
            val itemsIndexesInRange = itemProvider.getItemsIndexesInRange(state.getBoundaries(constraints))
            val placeables = itemsIndexesInRange.associate { index ->
                val attributes = state.layoutInfo.value.attributes[index]
                // Equal min and max force the item to its rect size exactly. toInt truncates, so a
                // width of 412.7 becomes 412.
                val childConstraints = Constraints(
                    minWidth = attributes.rect.width.toInt(),
                    maxWidth = attributes.rect.width.toInt(),
                    minHeight = attributes.rect.height.toInt(),
                    maxHeight = attributes.rect.height.toInt(),
                )
                // measure returns one placeable per layout node the item emits, which is why a
                // single index maps to a list.
                index to measure(index, childConstraints)
            }
            layout(constraints.maxWidth, constraints.maxHeight) {
                placeables.forEach { (index, placeables) ->
                    val attributes = state.layoutInfo.value.attributes[index]
                    placeItem(state, attributes, placeables)
                }
            }
        }
    )
}

private fun Placeable.PlacementScope.placeItem(
    state: EditionsReaderPagesState,
    attributes: ItemLayoutAttributes,
    placeables: List<Placeable>
) {
    // Rects are in content coordinates, and subtracting the offset gives screen position. For
    // example, rect.left 1080 with offset.x 1000 places the item at 80. Each value is truncated
    // before subtracting.
    val leftOffset = attributes.rect.left.toInt() - state.layoutOffset.x.toInt()
    val topOffset = attributes.rect.top.toInt() - state.layoutOffset.y.toInt()
    placeables.forEach {
        // All placeables of one item share the same position and zIndex; the zIndex decides which
        // item draws on top where items overlap.
        it.placeRelative(leftOffset, topOffset, attributes.zIndex)
    }
}
