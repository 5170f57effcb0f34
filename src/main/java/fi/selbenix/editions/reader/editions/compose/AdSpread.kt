/*
 * Shows an ad spread page as an Android AdView inside Compose, but only while the layout
 * transition is in the Pages state. The factory builds the view once, from a static ad (fetched
 * from the manager by id, or taken from its slot flight) or from a dynamic ad's flight, and keeps
 * it in shared state. Touches go through a pointer interop filter that asks InterceptListener
 * whether parents may intercept, then forwards them to the view. Layout callbacks compare the
 * page's horizontal position with the container width, and an effect keyed on the resulting
 * visibility calls didAppear or didDisappear.
 */
package fi.selbenix.editions.reader.editions.compose

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.RequestDisallowInterceptTouchEvent
import androidx.compose.ui.input.pointer.pointerInteropFilter
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.viewinterop.AndroidView
import fi.selbenix.ads.AdManager
import fi.selbenix.ads.AdView
import fi.selbenix.editions.reader.EditionsReader
import fi.selbenix.editions.reader.editions.EditionsAd
import fi.selbenix.editions.reader.editions.EditionsSpreadModel

@OptIn(ExperimentalComposeUiApi::class)
@Composable
internal fun AdSpread(
    adSpread: EditionsSpreadModel.Ad,
    manager: AdManager = EditionsReader.instance.adManager,
    canTriggerDidAppearDidDisappear: Boolean = true,
    containerSize: IntSize,
    touchConnection: TouchConnection? = null,
    transition: LayoutTransition,
) {
    // Returning before any remember call drops all state held here when the transition leaves
    // Pages, so the view and its visibility start fresh on return.
    if (transition.state != LayoutTransition.State.Pages) {
        return
    }
    // The AndroidView factory fills this in, and touch forwarding and the appear and disappear
    // calls do nothing while it is null.
    val adViewState = remember { mutableStateOf<AdView?>(null) }
    // Starts as NotShown so that no callback fires until the page has been fully on screen once.
    var visibility by remember { mutableStateOf(Visibility.NotShown) }
    val context = LocalContext.current
    val isTouchInterceptHandled = InterceptListener(context, touchConnection)
    val requestDisallowInterceptTouchEvent = RequestDisallowInterceptTouchEvent()
    val modifier =
        Modifier
            .fillMaxSize()
            .pointerInteropFilter(requestDisallowInterceptTouchEvent) { motionEvent ->
                val shouldDisallowTouchIntercept =
                    isTouchInterceptHandled.shouldDisallowTouchIntercept(motionEvent)
                requestDisallowInterceptTouchEvent(shouldDisallowTouchIntercept)
                adViewState.value?.dispatchTouchEvent(motionEvent)
                // Returning true consumes every event, so the ad view receives the whole gesture
                // stream.
                true
            }.onGloballyPositioned { coordinates ->
                val left = coordinates.localToRoot(Offset.Zero).x
                val width = coordinates.size.width
                val screenWidth = containerSize.width

                // Example: with width 1080 and a container 1080 wide, left 0 counts as visible,
                // left -1081 counts as invisible, and left -500 changes nothing.
                val isFullyVisible = left >= 0 && left + width <= screenWidth
                val isFullyInvisible = left + width < 0 || left > screenWidth

                if (isFullyVisible) {
                    visibility = Visibility.Visible
                } else {
                    // Invisible is set only after Visible, so a partial scroll or the first
                    // off-screen position never triggers didDisappear.
                    if (isFullyInvisible && visibility == Visibility.Visible) {
                        visibility = Visibility.Invisible
                    }
                }
            }

    AndroidView(
        factory = { context ->
            AdView(context).apply {
                when (val a = adSpread.ad) {
                    is EditionsAd.Static -> {
                        when {
                            // An id takes priority over a slot flight, and if the manager returns
                            // null the view stays unconfigured.
                            a.adId != null -> {
                                manager.getAd(a.adId, a.containerPath)
                                    ?.let { configure(ad = it, fallbackClickUrl = null) }
                            }

                            a.slotAdFlight != null -> {
                                configure(ad = a.slotAdFlight, fallbackClickUrl = null)
                            }
                        }
                        // The view is stored even when neither branch configured it.
                        adViewState.value = this
                    }

                    is EditionsAd.Dynamic -> {
                        configure(ad = a.slotAdFlight, fallbackClickUrl = null)
                        adViewState.value = this
                    }
                }
            }
        },
        modifier = modifier,
        onRelease = { it.dispose() },
    )

    // When this is false, visibility is still tracked, but the ad gets no appear or disappear
    // calls.
    if (canTriggerDidAppearDidDisappear) {
        // Keyed on visibility, so each change relaunches the effect and runs the matching callback
        // once.
        LaunchedEffect(visibility) {
            when (visibility) {
                Visibility.Visible -> adViewState.value?.didAppear()
                Visibility.Invisible -> adViewState.value?.didDisappear()
                Visibility.NotShown -> Unit
            }
        }
    }
}
