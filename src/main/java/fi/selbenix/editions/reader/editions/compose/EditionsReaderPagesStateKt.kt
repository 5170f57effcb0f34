/*
 * Creates and remembers the reader's pages state from the model and window size, starting at a
 * chosen content item. The same inputs go to a saver, so the state can be rebuilt after recreation
 * with its position and grid mode. The file also maps screen offsets into layout space and creates
 * the fling behaviour from a spline-based decay.
 */
package fi.selbenix.editions.reader.editions.compose

import android.content.Context

import androidx.compose.animation.rememberSplineBasedDecay
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntSize

import fi.selbenix.editions.reader.editions.EditionsReaderModel
import fi.selbenix.editions.reader.editions.rendering.EditionsReaderImageProvider

import kotlinx.coroutines.CoroutineScope

@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun rememberPagesState(
    model: EditionsReaderModel,
    windowSize: IntSize,
    initialItem: Int = 0,
    behavior: LazyLayoutBehavior = lazyLayoutFlingBehavior(rememberCoroutineScope(), LocalContext.current),
    imageProvider: EditionsReaderImageProvider = EditionsReaderImageProvider(LocalDensity.current.density),
): MutableState<EditionsReaderPagesState> {
    // The saver and the fresh state share this scope, so a restored state and a new one both run
    // in the same composition-bound scope.
    val coroutineScope = rememberCoroutineScope()
    // The expanded top app bar height is converted to pixels using the current density.
    val toolbarHeight = with(LocalDensity.current) {
        TopAppBarDefaults.TopAppBarExpandedHeight.toPx()
    }
    val layoutInfo = LayoutInfo(
        swiperSize = windowSize,
        toolbarHeight = toolbarHeight,
        model = model,
    )
    // An out-of-range initialItem falls back to the first content id, so initialItem 5 with three
    // ids starts on the first one. first() throws if contentIds is empty.
    val currentItem = if (initialItem in model.contentIds.indices) {
        Position(model.contentIds[initialItem])
    } else {
        Position(model.contentIds.first())
    }

    val saver = EditionsReaderPagesStateSaver(
        model = model,
        toolbarHeight = toolbarHeight,
        windowSize = windowSize,
        behavior = behavior,
        scope = coroutineScope,
        imageProvider = imageProvider,
    )

    // The initializer runs only when there is nothing saved. On restore the saver builds the state
    // instead, so layoutInfo and currentItem above only matter the first time.
    return rememberSaveable(stateSaver = saver) {
        mutableStateOf(
            EditionsReaderPagesState(
                currentPosition = currentItem,
                layoutInfo = layoutInfo,
                behavior = behavior,
                scope = coroutineScope,
                imageProvider = imageProvider,
            ),
        )
    }
}

/**
 * Adds the layout offset to each axis, so screen (10, 20) with offset (100, 0) gives (110, 20).
 */
internal fun screenToLayoutCoordinates(screenOffset: Offset, state: EditionsReaderPagesState): Offset =
    Offset(screenOffset.x + state.layoutOffset.x, screenOffset.y + state.layoutOffset.y)

@Composable
internal fun lazyLayoutFlingBehavior(
    scope: CoroutineScope,
    context: Context,
): LazyLayoutBehavior {
    val flingSpec = rememberSplineBasedDecay<Offset>()
    // The behaviour is rebuilt only when flingSpec changes. A new scope or context alone keeps the
    // old instance.
    return remember(flingSpec) {
        LazyLayoutBehavior(flingSpec, scope, context)
    }
}
