/*
 * Animates a paged reader layout after gestures end. It snaps between pages, bounces zoom back
 * into range, scrolls inside zoomed content, bounces the grid back from vertical overscroll, and
 * runs the transitions between grid and pages modes. Every animation writes interpolated
 * LayoutInfo or offsets into the shared EditionsReaderPagesState. Zoom, snap, fling and bounce
 * animations share one job slot, and mode transitions use a second slot. In pages mode, onFling
 * only records a Fling direction, and a later moveToStablePosition call reads it to choose the
 * page, so the two must be called in that order.
 */
package fi.selbenix.editions.reader.editions.compose

import android.content.Context
import androidx.compose.animation.core.AnimationState
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.DecayAnimationSpec
import androidx.compose.animation.core.VectorConverter
import androidx.compose.animation.core.animateDecay
import androidx.compose.animation.core.animateTo
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.Velocity
import fi.selbenix.common.Helpers
import fi.selbenix.common.coroutines.launchWithOuterScope
import fi.selbenix.editions.reader.editions.analytics.EditionsReaderGesture
import fi.selbenix.editions.reader.util.zoomFactor
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.pow

/**
 * flingSpec drives the decay animations in onFling, scope launches every animation job, and
 * context supplies the zoom user setting and screen density used by defaultZoom.
 */
internal class LazyLayoutBehavior(
  private val flingSpec: DecayAnimationSpec<Offset>,
  private val scope: CoroutineScope,
  private val context: Context,
) {
  /**
   * Left is recorded for a fast positive x velocity and later moves to previousPosition; Right is
   * recorded for a fast negative x velocity and later moves to nextPosition.
   */
  enum class Fling {
    Left,
    Right,
    None,
  }

  /**
   * Holds the zoom, snap, fling-decay and vertical-bounce animations; each launcher calls
   * cancelCurrentJob before storing its new job here.
   */
  var currentJob: Job? = null
  /**
   * Set by onFling in pages mode and reset to None after moveToStablePosition consumes a Left or
   * Right value; a grid fling also clears it.
   */
  private var fling: Fling = Fling.None
  /**
   * Holds the grid/pages transition; it is set back to null only when the transition coroutine
   * reaches its end without being cancelled.
   */
  var currentGridTransitionJob: Job? = null

  /**
   * Public entry points cap the transition at 500 ms, instead of the longer defaults that
   * finishGridTransition gets.
   */
  fun animateToGrid(state: EditionsReaderPagesState) =
    animateTransitionToGrid(state, maxDuration = 500)

  fun animateToPages(state: EditionsReaderPagesState) =
    animateTransitionToPages(state, maxDuration = 500)

  /**
   * Cancels both job slots so no zoom, snap or older transition keeps writing layoutInfo while
   * this one runs.
   */
  private fun animateTransitionToGrid(state: EditionsReaderPagesState, maxDuration: Int = 1000) {
    cancelCurrentJob()
    currentGridTransitionJob?.cancel()
    val sourceLayoutInfo = state.layoutInfo.value
    val sourceProgress = sourceLayoutInfo.transition.progress
    val destinationLayoutInfo = state.layoutInfo.value.layoutInfoGrid(currentItem = state.currentPosition)
    val animationState = AnimationState(Float.VectorConverter, initialValue = 0f)
    // Duration grows with the fourth power of the progress already made: with maxDuration 500,
    // progress 0 gives 250 ms, 0.5 gives 250 + 250 * 0.0625 = 265 ms, and 1 gives 500 ms.
    val duration = (250 + (maxDuration - 250) * sourceProgress.pow(4)).toInt()
    currentGridTransitionJob = scope.launch {
      // Each frame interpolates between the two snapshots taken before launch, not from the live
      // state, so frames do not compound.
      animationState.animateTo(1f, animationSpec = tween(duration), block = {
        val alpha = value
        state.layoutInfo.value = interpolateLayoutInfo(sourceLayoutInfo, destinationLayoutInfo, alpha, isGridTransition = true)
      })
      // Assigns the destination object itself once the tween completes; if the job is cancelled,
      // animateTo throws and this line and the null reset are skipped.
      state.layoutInfo.value = destinationLayoutInfo
      currentGridTransitionJob = null
    }
  }

  private fun animateTransitionToPages(
    state: EditionsReaderPagesState,
    maxDuration: Int = 2000,
  ) {
    cancelCurrentJob()
    currentGridTransitionJob?.cancel()
    val sourceProgress = state.layoutInfo.value.transition.progress
    // Re-sorts z-order so the item at currentPosition is drawn on top while the layout animates
    // back to pages.
    val sourceLayoutInfo = state.layoutInfo.value.copy(
      attributes = state.layoutInfo.value.sortZIndex(
        topPosition = state.currentPosition,
        attributes = state.layoutInfo.value.attributes,
      ),
    )
    val destinationLayoutInfo = state.layoutInfo.value.stableLayoutInfo(state.currentPosition)

    val animationState = AnimationState(Float.VectorConverter, initialValue = 0f)
    // Duration scales with the remaining progress: progress 0.8 with maxDuration 2000 gives 400
    // ms, and progress 1 gives 0 ms.
    val duration = ((1 - sourceProgress) * maxDuration).toInt()
    currentGridTransitionJob = scope.launch {
      animationState.animateTo(1f, animationSpec = tween(duration), block = {
        val alpha = value
        state.layoutInfo.value = interpolateLayoutInfo(sourceLayoutInfo, destinationLayoutInfo, alpha, isGridTransition = true)
      })
      state.layoutInfo.value = destinationLayoutInfo
      currentGridTransitionJob = null
    }
  }

  /**
   * Acts only when the running transition started from pages mode: above 0.75 progress it animates
   * to pages, otherwise to grid; a transition from any other state is left as it is.
   */
  private fun finishGridTransition(state: EditionsReaderPagesState) {
    when {
      state.layoutInfo.value.transition.progress > 0.75 && state.layoutInfo.value.transition.sourceInfo?.transition?.state == LayoutTransition.State.Pages -> {
        animateTransitionToPages(state)
      }
      state.layoutInfo.value.transition.progress <= 0.75 && state.layoutInfo.value.transition.sourceInfo?.transition?.state == LayoutTransition.State.Pages -> {
        animateTransitionToGrid(state)
      }
      else -> {}
    }
  }

  /**
   * Touches only the zoom/snap/fling slot; the grid transition job is cancelled separately by the
   * transition methods.
   */
  fun cancelCurrentJob() {
    currentJob?.cancel()
    currentJob = null
  }

  /**
   * True while either slot holds an active job.
   */
  fun isRunning(): Boolean =
    currentJob?.isActive == true || currentGridTransitionJob?.isActive == true

  private fun bounceBackToStablePositionFromZoomIfNeeded(
    state: EditionsReaderPagesState,
    centroid: Offset?,
  ) {
    // The first spread whose zoom differs from 1 decides the bounce; if there is none,
    // getOrNull(-1) yields null and the method returns.
    val spreadIndex = state.layoutInfo.value.attributes.indexOfFirst { it.zoom != 1.0f }
    val zoomedAttributes = state.layoutInfo.value.attributes.getOrNull(spreadIndex) ?: return
    val targetZoom = zoomedAttributes.zoom

    // Below 1 it always animates back to 1. Above the max it clamps to the max, but only with a
    // centroid. Otherwise it re-applies the same zoom at the centroid to settle the offset.
    // Without a centroid, only the below-1 case animates.
    if (targetZoom < 1.0f) {
      bounceZoomTo1(centroid, state)
    } else if (targetZoom > maxZoom(state) && centroid != null) {
      bounceZoomToZoom(centroid, state, maxZoom(state))
    } else {
      // Animate to the current zoom so that the layout settles into a stable position
      if (centroid != null) {
        bounceZoomToZoom(centroid, state, targetZoom)
      }
    }
  }

  /**
   * The anchor is the gesture centroid converted to layout coordinates, or the centre of the
   * current position when no centroid is given.
   */
  private fun bounceZoomTo1(centroid: Offset?, state: EditionsReaderPagesState) {
    val centerOfScreen = state.centerPointForPosition(state.currentPosition)
    val targetPoint = if (centroid != null) {
      screenToLayoutCoordinates(centroid, state)
    } else {
      centerOfScreen
    }
    // Falls back to resetting around the screen centre, and gives up with no animation if neither
    // reset yields a layout.
    val destinationInfo = state.layoutInfo.value.resetZoom(targetPoint)
      ?: state.layoutInfo.value.resetZoom(centerOfScreen)
      ?: return

    // currentPosition is switched to the item under the anchor before animating, so the later
    // publish reports that item.
    val changedPosition = state.positionAt(targetPoint)
    state.currentPosition = changedPosition
    animateZoom(state.layoutInfo.value, destinationInfo, state)
  }

  private fun bounceZoomToZoom(centroid: Offset, state: EditionsReaderPagesState, zoom: Float) {
    // The centroid is passed in screen coordinates here, unlike bounceZoomTo1, which converts it
    // first.
    val destinationInfo = state.layoutInfo.value.layoutInfoWithZoomStable(centroid, zoom)
    animateZoom(state.layoutInfo.value, destinationInfo, state)
  }

  /**
   * Tweens over 300 ms from the initial to the final layout, then assigns the final layout exactly
   * and publishes the position; it replaces whatever job sits in currentJob.
   */
  private fun animateZoom(
    initialLayoutInfo: LayoutInfo,
    finalLayoutInfo: LayoutInfo,
    state: EditionsReaderPagesState,
  ) {
    cancelCurrentJob()
    val animationState = AnimationState(Float.VectorConverter, initialValue = 0f)
    currentJob = scope.launch {
      animationState.animateTo(1f, animationSpec = tween(300), block = {
        val alpha = value
        state.layoutInfo.value = interpolateLayoutInfo(initialLayoutInfo, finalLayoutInfo, alpha)
      })
      state.layoutInfo.value = finalLayoutInfo
      state.publishCurrentPosition()
    }
  }

  private fun needsToBounceFromZoom(state: EditionsReaderPagesState): Boolean {
    // If any of the items is below the min zoom or above the max zoom, then always bounce
    if (zoomIsBelowMinZoom(state) || zoomIsAboveMaxZoom(state)) {
      return true
    }

    // First check if we have zoomed images
    val zoomedAttributes = state.layoutInfo.value.attributes.firstOrNull { it.zoom > 1.0f && it.zoom <= maxZoom(state) } ?: return false

    // If the zoomed attributes aren't completely inside the view, then perform a bounce.
    val top = zoomedAttributes.rect.top

    // A spread shorter than the view is stable only when vertically centred: with view height 1000
    // and rect height 800, top must be exactly 100. A taller rect must cover the view with no gap,
    // so with rect height 1600, top must lie in [-600, 0].
    val isStable = if (zoomedAttributes.rect.height < state.layoutInfo.value.swiperSize.height) {
      top == floor((state.layoutInfo.value.swiperSize.height - zoomedAttributes.rect.height) / 2)
    } else {
      top <= 0 && top >= state.layoutInfo.value.swiperSize.height - zoomedAttributes.rect.height
    }
    return !isStable
                  || zoomIsBelowMinZoom(state) || zoomIsAboveMaxZoom(state)
  }

  private fun zoomIsAboveMaxZoom(state: EditionsReaderPagesState): Boolean {
    val maxZoom = maxZoom(state)
    return state.layoutInfo.value.attributes.any { it.zoom > maxZoom }
  }

  private fun zoomIsBelowMinZoom(state: EditionsReaderPagesState): Boolean =
    state.layoutInfo.value.attributes.any { it.zoom < 1.0f }

  /**
   * Only unzoomed spreads are measured: a largest side of 2000 px gives 32000 / 2000 = 16. The
   * result is never below 1, and it is 4 when every spread is zoomed.
   */
  private fun maxZoom(state: EditionsReaderPagesState): Float =
    // This max zoom threshold is the scale which guarantees the largest side of a view
    // can't be larger than 32k px
    state.layoutInfo.value.attributes.filter { it.zoom == 1.0f }.maxByOrNull { maxOf(it.rect.width, it.rect.height) }?.let { attributes ->
      val largestSide = maxOf(attributes.rect.width, attributes.rect.height)
      val threshold = 32_000f

      max(threshold / largestSide, 1f)
    } ?: 4f

  /**
   * True only when x lies strictly inside the zoomed spread's scrollable range and its vertical
   * position is stable. For example, left 0, right 3000 and width 1000 require x in (0, 2000).
   * Unlike needsToBounceFromZoom, the centring check here does not floor the gap.
   */
  private fun offsetIsWithingStableZoomedContent(state: EditionsReaderPagesState): Boolean {
    if (state.layoutInfo.value.attributes.isEmpty()) return false
    val width = state.layoutInfo.value.swiperSize.width
    val offX = state.layoutOffset.x
    val zoomedAttributes = state.layoutInfo.value.attributes.firstOrNull {
      it.zoom > 1.0f && it.zoom <= maxZoom(state)
    } ?: return false

    val withinZoomedContent = zoomedAttributes.rect.left < offX && (zoomedAttributes.rect.right - width) > offX
    val top = zoomedAttributes.rect.height < state.layoutInfo.value.swiperSize.height
    val isCenterHeight = if (top) {
      zoomedAttributes.rect.top == (state.layoutInfo.value.swiperSize.height - zoomedAttributes.rect.height) / 2
    } else {
      zoomedAttributes.rect.top <= 0 && zoomedAttributes.rect.top >= state.layoutInfo.value.swiperSize.height - zoomedAttributes.rect.height
    }
    return withinZoomedContent && isCenterHeight
  }

  /**
   * Calls state.resetZoom only when the spread at currentPosition has zoom 1 or cannot be found.
   */
  private fun resetZoomIfNeeded(state: EditionsReaderPagesState) {
    if (!currentPositionIsZoomed(state)) {
      state.resetZoom()
    }
  }

  /**
   * Pages mode either decays the offset inside zoomed content or only records a fling direction
   * for moveToStablePosition; grid mode decays vertically; a running transition ignores flings.
   */
  fun onFling(velocity: Velocity, state: EditionsReaderPagesState) {
    when (state.mode) {
      LayoutTransition.State.Pages -> {
        cancelCurrentJob()
        if (offsetIsWithingStableZoomedContent(state)) {
          // If there is no notable velocity on the x or y axis, then do not scroll at all
          if ((abs(velocity.y) < 0.1f) && (abs(velocity.x) < 0.10f)) return

          val zoomedAttributes = state.layoutInfo.value.attributes.firstOrNull { it.zoom > 1.0f }
            ?: return
          // Velocity is negated because the layout offset moves opposite to the finger.
          val animationState = AnimationState(
            typeConverter = Offset.VectorConverter,
            initialValue = state.layoutOffset,
            initialVelocity = Offset(-velocity.x, -velocity.y),
          )
          val width = state.layoutInfo.value.swiperSize.width
          currentJob = scope.launch {
            // x is written as the absolute decay value, while y is written as the change since the
            // previous frame, tracked through lastY.
            var lastY = 0.0f
            animationState.animateDecay(
              animationSpec = flingSpec,
              block = {
                val offX = this.value.x
                val left = zoomedAttributes.rect.left
                val right = zoomedAttributes.rect.right

                if (left < offX && (right - width) > offX) {
                  state.setOffset(Offset(this.value.x, this.value.y - lastY))
                } else {
                  // Once the decay leaves the horizontal range, x is clamped to its edges: with
                  // left 0, right 3000 and width 1000, x stays within [0, 2000].
                  val minX = left.toInt()
                  val maxX = (right - width).toInt()
                  val xPos = Helpers.clamp(this.value.x.toInt(), minX, maxX)
                  state.setOffset(Offset(xPos.toFloat(), this.value.y - lastY))
                }

                lastY = this.value.y
              },
            )
          }
        } else {
          // When there is no zoomed content to scroll, then scroll pages when there is substantial fling
          val isSignificantVelocityOnXAxis = abs(velocity.x) > abs(velocity.y)
          // A fling counts only above 1000 in x and when x dominates y: (1500, 400) records Left,
          // while (1500, 2000) records None. No page changes here.
          when {
            velocity.x > 1000.0f && isSignificantVelocityOnXAxis -> {
              fling = Fling.Left
              state.latestGesture = EditionsReaderGesture.LeftSwipe
            }

            velocity.x < -1000.0f && isSignificantVelocityOnXAxis -> {
              fling = Fling.Right
              state.latestGesture = EditionsReaderGesture.RightSwipe
            }

            else -> {
              fling = Fling.None
              state.latestGesture = EditionsReaderGesture.None
            }
          }
        }
      }

      LayoutTransition.State.Grid -> {
        cancelCurrentJob()
        fling = Fling.None
        // Tiny vertical velocity starts no decay; fling has already been cleared.
        if (abs(velocity.y) < 0.1f) { return }
        // Initial x velocity is zero, so the decay only scrolls the grid vertically.
        val animationState = AnimationState(
          typeConverter = Offset.VectorConverter,
          initialValue = state.layoutOffset,
          initialVelocity = Offset(0.0f, -velocity.y),
        )

        currentJob = scope.launch {
          animationState.animateDecay(
            animationSpec = flingSpec,
            block = {
              val offset = value
              val startY = -state.layoutInfo.value.toolbarHeight
              val endY = state.layoutInfo.value.maxOffset.y
              val startBounceY = offset.y.coerceIn(startY, endY)
              val overScroll = abs(offset.y - startBounceY)
              val maxGridOverScroll = state.layoutInfo.value.maxGridBounceDistance

              state.setOffset(Offset(
                offset.x,
                offset.y,
              ))

              if (overScroll >= maxGridOverScroll) {
                cancelAnimation()
                currentJob?.cancel()
                moveToStablePosition(state)
              }
            },
          )
          moveToStablePosition(state)
        }
      }

      LayoutTransition.State.Running -> {}
    }
  }

  fun toggleZoomWithAnimation(position: Offset, state: EditionsReaderPagesState) {
    // Any zoomed spread makes a double tap zoom out to 1; otherwise it zooms in to defaultZoom at
    // the tapped point.
    if (state.layoutInfo.value.attributes.any { it.zoom > 1.0f }) {
      resetZoomTo1WithAnimation(position, state)
    } else {
      zoomInToDefaultZoomLevelWithAnimation(position, state)
    }
  }

  private fun resetZoomTo1WithAnimation(centroid: Offset, state: EditionsReaderPagesState) {
    val position = screenToLayoutCoordinates(centroid, state)
    // Returns without animating if no reset layout exists for the tapped point; unlike
    // bounceZoomTo1, it has no centre fallback.
    val destinationInfo = state.layoutInfo.value.resetZoom(position) ?: return
    val changedPosition = state.positionAt(position)
    state.currentPosition = changedPosition
    animateZoom(state.layoutInfo.value, destinationInfo, state)
  }

  private fun zoomInToDefaultZoomLevelWithAnimation(centroid: Offset, state: EditionsReaderPagesState) {
    val zoom = defaultZoom(state)
    val destinationInfo = state.layoutInfo.value.layoutInfoWithZoomStable(centroid, zoom)
    animateZoom(state.layoutInfo.value, destinationInfo, state)
  }

  /**
   * Computes a zoom so a page reaches roughly its 72 dpi size times the user setting, never below
   * maxZoomFactor, and 4 when every spread is zoomed.
   */
  private fun defaultZoom(state: EditionsReaderPagesState): Float {
    fun IntSize.scale(factor: Float): IntSize =
      IntSize((width * factor).toInt(), (height * factor).toInt())

    val zoomUserSetting = zoomFactor(context = context)
    val density = context.resources.displayMetrics.densityDpi.toFloat()

    val notZoomedAttributes = state.layoutInfo.value.attributes.firstOrNull { it.zoom == 1.0f }
      ?: return 4f

    // A spread holding two pages counts half its width as visible, which doubles the resulting
    // zoom.
    val visiblePageSize = if (notZoomedAttributes.numItems == 1) {
      Size(notZoomedAttributes.rect.width, notZoomedAttributes.rect.height)
    } else {
      // If 2 pages per spread, then take half of the page visible width
      Size(notZoomedAttributes.rect.width / 2, notZoomedAttributes.rect.height)
    }

    val scaledSwiperSize = state.layoutInfo.value.pageSize
    // A user setting of 0 or less means factor 1.
    val userZoom = if (zoomUserSetting > 0f) zoomUserSetting else 1f
    // Scale of the original page at 72 dpi relative to the displayed page at screen density
    val scaleRatioDueToMaxReasonableSize = state.layoutInfo.value.originalPageSize.width.toFloat() / 72f / (scaledSwiperSize.width / density) * userZoom
    // Example: original width 612, page width 1080 and 420 dpi give 612 / 72 = 8.5 and 1080 / 420
    // ≈ 2.571, so the ratio is about 3.306; the scaled width is about 3570, and a single-page
    // width of 1080 yields zoom ≈ 3.31.
    val zoom = scaledSwiperSize.scale(scaleRatioDueToMaxReasonableSize).width / visiblePageSize.width
    return maxOf(
      state.layoutInfo.value.maxZoomFactor,
      zoom,
    )
  }

  /**
   * A position with no matching spread counts as not zoomed.
   */
  private fun currentPositionIsZoomed(state: EditionsReaderPagesState): Boolean =
    (state.layoutInfo.value.attributes.getOrNull(index = state.spreadIndexForPosition(state.currentPosition))?.zoom ?: 1.0f) != 1.0f

  /**
   * fromCentroid is used only when pages mode bounces from zoom; in grid mode this only fixes
   * overscroll, and during a transition it finishes it.
   */
  fun moveToStablePosition(state: EditionsReaderPagesState, fromCentroid: Offset? = null) {
    when (state.mode) {
      LayoutTransition.State.Running -> {
        finishGridTransition(state)
      }

      LayoutTransition.State.Grid -> {
        verticalBounceIfNeeded(state)
      }

      LayoutTransition.State.Pages -> {
        if (offsetIsWithingStableZoomedContent(state)) {
          // No need to do anything since we are staying within stable zoom content
        } else {
          // The bounce returns before fling is read, so a recorded direction stays set until a
          // later call consumes it.
          if (needsToBounceFromZoom(state)) {
            bounceBackToStablePositionFromZoomIfNeeded(state, fromCentroid)
            return
          }
          cancelCurrentJob()
          // calculate the next item based on the current position
          val item = calculateNextPositionFromCurrentOffset(state)
          // The offset-derived item and the current position are compared by index to see which
          // way the user dragged.
          val curIndex = state.indexForPosition(state.currentPosition)
          val nextItem = state.indexForPosition(item)
          // if there was a fling, verify if we should move this last page or the next one
          when (fling) {
            // A right fling moves to the next position unless the drag already points back before
            // the current one, in which case the page stays put.
            Fling.Right -> {
              state.currentPosition = when {
                nextItem > curIndex -> {
                  state.nextPosition()
                }

                nextItem < curIndex -> {
                  state.currentPosition
                }

                else -> {
                  state.nextPosition()
                }
              }
              snapToCurrentIndexWithAnimation(state)
              fling = Fling.None
            }

            // Mirror of the right case: it moves to the previous position unless the drag points
            // past the current one.
            Fling.Left -> {
              state.currentPosition = when {
                nextItem < curIndex -> {
                  state.previousPosition()
                }

                nextItem > curIndex -> {
                  state.currentPosition
                }

                else -> {
                  state.previousPosition()
                }
              }
              snapToCurrentIndexWithAnimation(state)
              fling = Fling.None
            }

            // no fling, just snap to the current index
            Fling.None -> {
              // Without a fling, the page is chosen purely by how far the offset moved.
              state.currentPosition = item
              snapToCurrentIndexWithAnimation(state)
            }
          }
        }
      }
    }
  }

  /**
   * Same 32000 px rule as maxZoom, but measured over every spread, zoomed ones included.
   */
  fun maxZoomBeforeBounce(state: EditionsReaderPagesState): Float =
    // This max zoom threshold is the scale which guarantees the largest dimension of a view
    // can't be larger than 32k px
    state.layoutInfo.value.attributes.maxByOrNull { maxOf(it.rect.width, it.rect.height) }
      ?.let { attributes ->
        val largestDimension = maxOf(attributes.rect.width, attributes.rect.height)
        val threshold = 32_000F

        max(threshold / largestDimension, 1F)
      }
      ?: 4F

  /**
   * Picks a neighbour when the offset is more than 20% of the view width from the current snap
   * point. For example, with width 1000, snap 2000 and offset 2250, the difference is -250, so the
   * next position is chosen.
   */
  private fun calculateNextPositionFromCurrentOffset(state: EditionsReaderPagesState): Position {
    val currentOffset = state.layoutOffset.x
    // calculate the snapping point of the current position
    val snap = state.snapPointForPosition(state.currentPosition)
    // The edge threshold is .2 of the page width away from the visible page snap point
    val edgeThreshold = state.layoutInfo.value.swiperSize.width * .2F
    val velocity = snap - currentOffset

    return when {
      (abs(velocity) < edgeThreshold) -> {
        state.currentPosition
      }

      (velocity > 0f) -> {
        // we want to move left, going from left to right
        state.previousPosition()
      }

      else -> {
        // we want to move right, going from right to left
        state.nextPosition()
      }
    }
  }

  /**
   * Bounce time grows with overscroll: stiffness rises from 250 to 500 with the square of relative
   * overscroll and is used as a tween duration in ms. Half the maximum overscroll gives 250 + 0.25
   * * 250 = 312 ms.
   */
  fun verticalBounceIfNeeded(state: EditionsReaderPagesState) {
    val offset = state.layoutOffset
    val startY = -state.layoutInfo.value.toolbarHeight
    val endY = state.layoutInfo.value.maxOffset.y

    val startBounceY = offset.y.coerceIn(startY, endY)
    val currentOverscroll = offset.y - startBounceY
    val maxOverscroll = state.layoutInfo.value.maxGridBounceDistance
    val relativeOverscroll = (abs(currentOverscroll) / maxOverscroll).coerceIn(0F, 1F)
    // The further the overscroll, the longer the bounce back takes
    val minStiffness = 250.0f
    val stiffness = minStiffness + relativeOverscroll * relativeOverscroll * minStiffness
    val duration = stiffness.toInt()

    // Does nothing while y is within [-toolbarHeight, maxOffset.y].
    if (offset.y < startY || offset.y > endY) {
      cancelCurrentJob()
      val endValue = offset.y.coerceIn(startY, endY)
      // x stays at the value captured before launch for the whole bounce.
      currentJob = scope.launch {
        val springAnim = AnimationState(
          typeConverter = Float.VectorConverter,
          initialValue = offset.y,
        )

        springAnim.animateTo(
          targetValue = endValue,
          animationSpec = tween(duration),
          block = {
            state.setOffset(Offset(offset.x, value))
          },
        )
      }
    }
  }

  /**
   * Jumps x straight to the snap point without animation and keeps y; grid and running modes are
   * left untouched.
   */
  fun restoreCurrentItemPosition(state: EditionsReaderPagesState) {
    when (state.mode) {
      LayoutTransition.State.Pages -> {
        state.setOffset(Offset(
          x = state.snapPointForPosition(state.currentPosition),
          y = state.layoutOffset.y,
        ))
        resetZoomIfNeeded(state)
      }

      LayoutTransition.State.Grid -> {
      }

      LayoutTransition.State.Running -> {
      }
    }
  }

  /**
   * Springs x from the live offset to the current position's snap point; after it lands, a zoom
   * left on other spreads is cleared and the position is published.
   */
  private fun snapToCurrentIndexWithAnimation(state: EditionsReaderPagesState) {
    // calculate the snapping point of the current position
    val snap = state.snapPointForPosition(state.currentPosition)
    cancelCurrentJob()
    val animationState: AnimationState<Float, AnimationVector1D> = AnimationState(
      Float.VectorConverter,
      initialValue = state.layoutOffset.x,
    )

    currentJob = scope.launchWithOuterScope {
      animationState.animateTo(
        targetValue = snap,
        animationSpec = spring(stiffness = 1500f),
        block = {
          state.setOffset(Offset(
            value,
            state.layoutOffset.y,
          ))
        },
      )
      resetZoomIfNeeded(state)
      state.publishCurrentPosition()
    }
  }
}
