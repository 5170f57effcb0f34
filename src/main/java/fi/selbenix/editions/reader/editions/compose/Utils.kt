/*
 * Compose and geometry helpers. Two composables collect a flow, drop consecutive repeats and skip
 * the first value; they differ only in whether that skip survives saved-state restoration. The
 * rest scale a size to fit a bound, test rectangle overlap and map screen orientation to an
 * analytics value.
 */
package fi.selbenix.editions.reader.editions.compose

import android.content.res.Configuration
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.unit.IntSize
import fi.selbenix.editions.reader.editions.analytics.EditionsReaderOrientation
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlin.math.min

@Composable
fun <T> CollectChanges(flow: Flow<T>, onCollect: (T) -> Unit) {
    // Kept with remember, so a restart on a new flow does not reset it, and that flow's first
    // value is delivered.
    val initialEmission = remember { mutableStateOf(true) }
    LaunchedEffect(flow) {
        flow.distinctUntilChanged().collect {
            if (initialEmission.value) {
                initialEmission.value = false
            } else {
                onCollect(it)
            }
        }
    }
}

@Composable
fun <T> CollectWithInitialSkip(flow: Flow<T>, onCollect: (T) -> Unit) {
    // Saved across recreation, so a restored screen does not skip its first value.
    val initialEmission = rememberSaveable { mutableStateOf(true) }

    LaunchedEffect(flow) {
        flow.distinctUntilChanged().collect {
            if (initialEmission.value) {
                initialEmission.value = false
            } else {
                onCollect(it)
            }
        }
    }
}

fun IntSize.fitIn(size: IntSize): IntSize {
    val widthScale = size.width / width.toDouble()
    val heightScale = size.height / height.toDouble()
    // Example: 200x100 into 100x100 gives scales 0.5 and 1.0, so the result is 100x50.
    val aspectRatioPreservingFactor = min(widthScale, heightScale)

    return IntSize(
        width = (width * aspectRatioPreservingFactor).toInt(),
        height = (height * aspectRatioPreservingFactor).toInt()
    )
}

/**
 * Strict comparisons: rectangles that only share an edge do not intersect.
 */
fun Rect.intersects(other: Rect): Boolean =
    this.left < other.right && this.right > other.left && this.top < other.bottom && this.bottom > other.top

/**
 * Equal width and height count as landscape.
 */
fun isPortrait(config: Configuration): Boolean = config.screenWidthDp < config.screenHeightDp

fun Configuration.analyticsOrientation(): EditionsReaderOrientation =
    if (isPortrait(this)) EditionsReaderOrientation.Portrait else EditionsReaderOrientation.Landscape
