/*
 * Holds the reader's page and grid layout as one Compose state value and turns drags, pinches,
 * flings and taps into new layout values or into animations run by the LazyLayoutBehavior. Each
 * gesture either replaces layoutInfo.value with a derived copy or passes this object to the
 * behavior, which reads and updates it. currentPosition is the anchor item. publishCurrentPosition
 * emits it, and a collector started in init maps each distinct position to a spread index on a
 * second flow. Navigation and snapping helpers use one snapping point per spread in landscape and
 * one per page in portrait. On unknown ids they log and fall back.
 */
package fi.selbenix.editions.reader.editions.compose

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.Velocity

import fi.selbenix.common.Log
import fi.selbenix.common.coroutines.launchWithOuterScope
import fi.selbenix.editions.reader.editions.EditionsReaderModel
import fi.selbenix.editions.reader.editions.EditionsSpreadModel
import fi.selbenix.editions.reader.editions.analytics.EditionsReaderGesture
import fi.selbenix.editions.reader.editions.compose.layouts.LayoutUtils
import fi.selbenix.editions.reader.editions.rendering.EditionsReaderImageProvider

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.distinctUntilChanged

import kotlin.math.abs
import kotlin.math.min

/**
 * The behavior receives this instance in most calls, so it shares currentPosition and layoutInfo
 * with the gesture handlers here.
 */
internal class EditionsReaderPagesState(
  var currentPosition: Position,
  layoutInfo: LayoutInfo,
  private val behavior: LazyLayoutBehavior,
  private val scope: CoroutineScope,
  val imageProvider: EditionsReaderImageProvider
) {
  /**
   * Every gesture assigns a whole new LayoutInfo here instead of mutating it, so Compose sees each
   * change; every getter below reads through this value.
   */
  val layoutInfo = mutableStateOf(layoutInfo)

  /**
   * With replay 0 and one extra slot that drops the oldest value, emit never suspends. A late
   * subscriber sees no earlier position, and a slow one sees only the newest.
   */
  private val currentPositionMutableSharedFlow =
    MutableSharedFlow<Position>(
      replay = 0,
      onBufferOverflow = BufferOverflow.DROP_OLDEST,
      extraBufferCapacity = 1
    )
  val currentPositionSharedFlow = currentPositionMutableSharedFlow.asSharedFlow()

  private val currentSpreadIndexMutableSharedFlow =
    MutableSharedFlow<Int>(
      replay = 0,
      onBufferOverflow = BufferOverflow.DROP_OLDEST,
      extraBufferCapacity = 1
    )
  val currentSpreadIndexSharedFlow = currentSpreadIndexMutableSharedFlow.asSharedFlow()
  /**
   * goToPositionFromTapOnGrid sets this to Tap; it is None until then.
   */
  var latestGesture: EditionsReaderGesture = EditionsReaderGesture.None

  /**
   * The saved position is restored before the collector starts, so the restore itself is not
   * published from here.
   */
  init {
    behavior.restoreCurrentItemPosition(this)
    launchWithOuterScope(scope) {
      // distinctUntilChanged means publishing the same position twice yields one spread-index
      // emission.
      currentPositionSharedFlow.distinctUntilChanged().collect {
        val spreadIndex = spreadIndexForPosition(it)
        if (spreadIndex != -1) {
          currentSpreadIndexMutableSharedFlow.emit(spreadIndexForPosition(it))
        }
      }
    }
  }

  /**
   * Portrait snaps to each page (2 points per spread), landscape to whole spreads (1).
   */
  private val numSnappingPointsPerSpread: Int
    get() {
      return if (LayoutUtils.isPortrait(swiperSize)) 2 else 1
    }

  private fun processGoToGridOnPanDown(
    delta: Offset,
    position: Offset
  ): Boolean {
    // A drag counts as fast downward when dy is positive and more than twice |dx|. For example,
    // (10, 25) qualifies because 25 > 20.
    val highVelocity = delta.y > 0 && delta.y > abs(2 * delta.x)
    // The jump to the grid only starts when no spread is zoomed in, so a pan inside a zoomed page
    // stays a pan.
    val attributes = layoutInfo.value.attributes.firstOrNull { it.zoom > 1f }
    return if (mode == LayoutTransition.State.Pages && highVelocity && attributes == null) {
      onZoom(position, 0.99f, Offset.Zero)
      true
    } else {
      // Drag distance maps to a grid transition factor. With a height of 1000 the divisor is 400,
      // so dy 40 gives 1 - 0.1 = 0.9. A drag upward gives a value above 1.
      val gridTransitionFactor = 1f - delta.y / (swiperSize.height / 2.5f)
      if (mode == LayoutTransition.State.Running) {
        onZoom(position, gridTransitionFactor, Offset.Zero)
        return true
      }
      // false lets onDrag apply the delta as an ordinary pan.
      return false
    }
  }

  /**
   * A one-page spread returns its rect center. A two-page spread returns the center of the left or
   * right half by shifting a quarter width. A rect 0..800 gives x 200 for the first id and 600 for
   * the second. Unknown ids fall back to the current layout offset.
   */
  fun centerPointForPosition(position: Position): Offset {
    val appearanceAttributes =
      layoutInfo.value.attributes.firstOrNull { position.modelItemId in it.ids }
        ?: run {
          Log.error("No attributes found for position $position")
          return layoutOffset
        }
    return if (appearanceAttributes.ids.size == 1) {
      appearanceAttributes.rect.center
    } else {
      when (appearanceAttributes.ids.indexOf(position.modelItemId)) {
        -1 -> {
          Log.error("Position $position not found in attributes")
          layoutOffset
        }
        0 -> {
          appearanceAttributes.rect.center.copy(
            x = appearanceAttributes.rect.center.x - appearanceAttributes.rect.width / 4
          )
        }
        1 -> {
          appearanceAttributes.rect.center.copy(
            x = appearanceAttributes.rect.center.x + appearanceAttributes.rect.width / 4
          )
        }
        else -> {
          Log.error("Position $position not found in attributes")
          layoutOffset
        }
      }
    }
  }

  fun contentIndexForPosition(
    currentPosition: Position
  ): Int? {
    return indexToContentIndex(indexForPosition(currentPosition))
  }

  /**
   * Returns the visible window in layout coordinates, grown by threshold on each side. Offset
   * (100, 0), maxWidth 500 and threshold 50 give left 50 and right 650.
   */
  fun getBoundaries(
    constraints: Constraints,
    threshold: Int = 50
  ): Rect {
    return Rect(
      left = layoutOffset.x - threshold,
      top = layoutOffset.y - threshold,
      right = layoutOffset.x + constraints.maxWidth + threshold,
      bottom = layoutOffset.y + constraints.maxHeight + threshold
    )
  }

  val layoutOffset: Offset
    get() {
      return layoutInfo.value.offsetState.value
    }

  val mode: LayoutTransition.State
    get() {
      return layoutInfo.value.transition.state
    }

  val numItems: Int
    get() {
      return layoutInfo.value.spreads.size
    }

  val spreads: List<EditionsSpreadModel>
    get() {
      return layoutInfo.value.spreads
    }

  val swiperSize: IntSize
    get() {
      return layoutInfo.value.swiperSize
    }

  fun goToGrid() {
    behavior.animateToGrid(this)
  }

  /**
   * The position is set and published before the animation starts, so the pages animation targets
   * the tapped item.
   */
  fun goToPositionFromTapOnGrid(position: Position) {
    currentPosition = position
    latestGesture = EditionsReaderGesture.Tap
    publishCurrentPosition()
    behavior.animateToPages(this)
  }

  /**
   * Returns the snapping index that matches numSnappingPointsPerSpread: the spread index in
   * landscape, the page index in portrait. A missing id returns 0 after logging.
   */
  fun indexForPosition(currentPosition: Position): Int {
    val ids = layoutInfo.value.ids
    val spreadIndex =
      layoutInfo.value.attributes.indexOfFirst { currentPosition.modelItemId in it.ids }
    val pageIndex = ids.indexOf(currentPosition.modelItemId)

    if (spreadIndex == -1 || pageIndex == -1) {
      Log.error("Position $currentPosition not found in attributes")
      return 0
    }
    return if (numSnappingPointsPerSpread == 1) {
      spreadIndex
    } else {
      // With two snapping points per spread, return the index of the page, which can be any of the pages inside the spread.
      pageIndex
    }
  }

  /**
   * Builds one flag per portrait snapping slot: an Ad adds one skippable slot, a Spread adds two
   * content slots, and any other model adds one. The content index counts the content slots before
   * index. For [Ad, Spread, Page], the flags are [true, false, false, false]: index 0 gives null
   * and index 3 gives 2. An index past the list throws.
   */
  fun indexToContentIndex(
    index: Int
  ): Int? {
    val skipableIndexes = mutableListOf<Boolean>()
    layoutInfo.value.spreads.forEach {
      if (it is EditionsSpreadModel.Ad) {
        skipableIndexes.add(true)
      } else if (it is EditionsSpreadModel.Spread) {
        skipableIndexes.add(false)
        skipableIndexes.add(false)
      } else {
        skipableIndexes.add(false)
      }
    }
    if (skipableIndexes[index]) {
      return null
    } else {
      var contentIndex = 0
      for (i in 0 until index) {
        if (!skipableIndexes[i]) {
          contentIndex++
        }
      }
      return contentIndex
    }
  }

  /**
   * Pan and Zoom settle around their centroid, Fling settles without one, and taps need no
   * settling.
   */
  fun moveToStablePosition(interactionType: InteractionType) {
    when (interactionType) {
      is InteractionType.Pan -> behavior.moveToStablePosition(this, interactionType.centroid)
      is InteractionType.Zoom -> behavior.moveToStablePosition(this, interactionType.centroid)
      InteractionType.Fling -> behavior.moveToStablePosition(this)
      InteractionType.Tap, InteractionType.DoubleTap -> {}
    }
  }

  fun nextPosition(): Position {
    val attributes = layoutInfo.value.attributes
    val ids = layoutInfo.value.ids
    val spreadIndex = attributes.indexOfFirst { currentPosition.modelItemId in it.ids }
    val pageIndex = ids.indexOf(currentPosition.modelItemId)
    if (spreadIndex == -1 || pageIndex == -1) {
      Log.error("Current position not found in attributes")
      return currentPosition
    }
    // In landscape this moves to the first page of the next spread and stays on the last spread at
    // the end.
    return if (numSnappingPointsPerSpread == 1) {
      Position(attributes[(spreadIndex + 1).coerceAtMost(attributes.size - 1)].ids.first())
    } else {
      // A zoomed spread in portrait jumps a whole spread instead of a page. It returns
      // currentPosition when already on the last spread.
      if (attributes[spreadIndex].zoom > 1f) {
        val nextSpreadIndex = (spreadIndex + 1).coerceAtMost(attributes.size - 1)
        if (spreadIndex == nextSpreadIndex) {
          currentPosition
        } else {
          Position(attributes[nextSpreadIndex].ids.first())
        }
      } else {
        // An unzoomed portrait layout steps one id forward, clamped to the last id.
        Position(ids[(pageIndex + 1).coerceAtMost(ids.size - 1)])
      }
    }
  }

  /**
   * A spread not in the list gives indexOf -1, an empty range, and so 0.
   */
  fun numAdsBeforeSpread(spread: EditionsSpreadModel): Int {
    val index = layoutInfo.value.spreads.indexOf(spread)
    return (0 until index).count { layoutInfo.value.spreads[it].isAd }
  }

  /**
   * Double tap only toggles zoom in page mode, with no animation running, over a zoomable item.
   */
  fun onDoubleTap(offset: Offset) {
    if (mode != LayoutTransition.State.Pages) {
      return
    }
    if (behavior.isRunning()) {
      return
    }
    if (!layoutInfo.value.offsetIsInAZoomableItem(offset)) {
      return
    }
    behavior.toggleZoomWithAnimation(offset, this)
  }

  fun onDrag(
    delta: Offset,
    position: Offset
  ) {
    if (processGoToGridOnPanDown(delta, position)) {
      return
    }
    // The pan only reaches the layout when the grid check did not take the drag.
    layoutInfo.value = layoutInfo.value.layoutInfoWithPan(delta)
  }

  fun onFling(velocity: Velocity) {
    behavior.onFling(velocity, this)
  }

  /**
   * Tap only acts in grid mode with no animation running. The screen offset is converted to layout
   * coordinates before the hit test.
   */
  fun onTap(offset: Offset) {
    if (behavior.isRunning()) {
      return
    }
    if (mode != LayoutTransition.State.Grid) {
      return
    }

    goToPositionFromTapOnGrid(positionAt(screenToLayoutCoordinates(offset, this)))
  }

  fun onTouched() {
    // Cancelling here lets a new touch take over from a running animation.
    behavior.cancelCurrentJob()
  }

  fun onZoom(
    centroid: Offset,
    zoom: Float,
    pan: Offset
  ) {
    // Any running animation is cancelled before the grid-mode check, so a pinch in grid mode still
    // stops it.
    behavior.cancelCurrentJob()
    if (mode == LayoutTransition.State.Grid) {
      return
    }
    // The zoom is capped at the behavior's bounce limit before it is applied.
    val zoomLimited = min(zoom, behavior.maxZoomBeforeBounce(this))
    val zoomedItem = layoutInfo.value.attributes.find { it.zoom > 1f }
    // Zooming in place applies when a spread is already zoomed or the pinch is not shrinking, and
    // only while no transition is in progress. A pinch-in at rest, such as 0.99 from
    // processGoToGridOnPanDown, or any pinch mid-transition drives the grid transition instead.
    if ((zoomedItem != null || zoom >= 1f) &&
      layoutInfo.value.transition.progress >= 1f &&
      layoutInfo.value.transition.sourceInfo == null) {
      layoutInfo.value =
        layoutInfo.value.layoutInfoWithZoom(
          centroid,
          zoomLimited,
          pan
        )
    } else {
      layoutInfo.value =
        layoutInfo.value.layoutInfoWithGridTransition(
          currentPosition,
          zoomLimited,
          centroid,
          pan
        )
    }
  }

  fun pageIndexForPosition(currentPosition: Position): Int {
    // Unlike the other lookups, this returns -1 for an unknown id and does not log.
    return layoutInfo.value.ids.indexOf(currentPosition.modelItemId)
  }

  // Picks the first page of the spread left of its center, the last page otherwise.
  fun positionAt(at: Offset): Position {
    val layoutInfo = layoutInfo.value
    // The first spread whose rect contains the point wins; a miss keeps currentPosition.
    val spreadIndex = layoutInfo.attributes.indexOfFirst { at in it.rect }
    if (spreadIndex == -1) {
      Log.error("No spread found at $at")
      return currentPosition
    }
    val spread = layoutInfo.attributes[spreadIndex]
    return if (at.x < spread.rect.center.x) {
      Position(spread.ids.first())
    } else {
      Position(spread.ids.last())
    }
  }

  fun previousPosition(): Position {
    val attributes = layoutInfo.value.attributes
    val ids = layoutInfo.value.ids
    val spreadIndex = attributes.indexOfFirst { currentPosition.modelItemId in it.ids }
    val pageIndex = ids.indexOf(currentPosition.modelItemId)
    if (spreadIndex == -1 || pageIndex == -1) {
      Log.error("Current position not found in attributes")
      return currentPosition
    }
    // This mirrors nextPosition. A zoomed portrait spread steps back to the previous spread's last
    // page, so backward navigation lands on the page next to the current one.
    return if (numSnappingPointsPerSpread == 1) {
      Position(attributes[(spreadIndex - 1).coerceAtLeast(0)].ids.first())
    } else {
      if (attributes[spreadIndex].zoom > 1f) {
        val previousSpreadIndex = (spreadIndex - 1).coerceAtLeast(0)
        if (spreadIndex == previousSpreadIndex) {
          currentPosition
        } else {
          Position(attributes[previousSpreadIndex].ids.last())
        }
      } else {
        Position(ids[(pageIndex - 1).coerceAtLeast(0)])
      }
    }
  }

  fun publishCurrentPosition() {
    // The emit runs in a launched coroutine, so this returns before any collector sees the value.
    launchWithOuterScope(scope) {
      currentPositionMutableSharedFlow.emit(currentPosition)
    }
  }

  fun resetZoom() {
    layoutInfo.value = layoutInfo.value.resetZoom()
  }

  fun setOffset(offset: Offset) {
    layoutInfo.value = layoutInfo.value.layoutInfoWithOffset(offset)
  }

  fun snapPointForPosition(position: Position): Float {
    val xOffset = layoutOffset.x
    val appearanceAttributes =
      layoutInfo.value.attributes.firstOrNull { position.modelItemId in it.ids }
        ?: run {
          Log.error("No attributes found for position $position")
          return xOffset
        }

    // For a zoomed spread without horizontal padding, the offset is clamped so the spread keeps
    // covering the viewport. A rect 0..2000 in a 1000-wide swiper allows 0..1000, so an offset of
    // 1200 snaps to 1000.
    if (appearanceAttributes.zoom > 1f && appearanceAttributes.padding.width == 0f) {
      if (xOffset < appearanceAttributes.rect.left) {
        return appearanceAttributes.rect.left
      }

      val rightBoundary = appearanceAttributes.rect.right - layoutInfo.value.swiperSize.width
      if (xOffset > rightBoundary) {
        return rightBoundary
      }

      return xOffset
    }

    val snappingPoints = appearanceAttributes.snappingPoints
    if (snappingPoints.isEmpty()) {
      Log.error("No snapping points found for position $position")
      return xOffset
    }

    return when (val index = appearanceAttributes.ids.indexOf(position.modelItemId)) {
      -1 -> {
        Log.error("Position $position not found in attributes")
        xOffset
      }
      else -> {
        // A spread with one snapping point serves both of its pages. Otherwise each page uses the
        // point at its own index within the spread.
        if (snappingPoints.size == 1) {
          snappingPoints[0]
        } else {
          snappingPoints[index]
        }
      }
    }
  }

  /**
   * A missing id returns 0 after logging, never -1.
   */
  fun spreadIndexForPosition(
    currentPosition: Position
  ): Int {
    val spreadIndex =
      layoutInfo.value.attributes.indexOfFirst { currentPosition.modelItemId in it.ids }
    if (spreadIndex == -1) {
      Log.error("Position $currentPosition not found in attributes")
      return 0
    }
    return spreadIndex
  }

  fun updateModel(viewModel: EditionsReaderModel) {
    layoutInfo.value =
      layoutInfo.value.layoutWithUpdateModel(
        viewModel,
        currentItem = currentPosition
      )
  }

  fun updateSize(size: IntSize) {
    // A size change is applied only in Pages or Grid mode. During any other transition state it is
    // dropped, and no relayout is queued.
    when (mode) {
      LayoutTransition.State.Pages -> {
        layoutInfo.value =
          layoutInfo.value.layoutWithSize(size, currentItem = currentPosition)
      }
      LayoutTransition.State.Grid -> {
        layoutInfo.value =
          layoutInfo.value.layoutInfoGrid(currentItem = currentPosition, size = size)
      }
      else -> {}
    }
  }
}
