/*
 * Saves just the current position and whether grid mode was active into a Bundle. Restore rebuilds
 * the whole pages state from the model, sizes, behaviour, scope and image provider captured at
 * construction. It starts from a fresh layout and switches it to the grid layout for the saved
 * position when grid mode was saved.
 */
package fi.selbenix.editions.reader.editions.compose

import android.os.Build
import android.os.Bundle
import android.os.Parcelable

import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.SaverScope
import androidx.compose.ui.unit.IntSize

import fi.selbenix.editions.reader.editions.EditionsReaderModel
import fi.selbenix.editions.reader.editions.rendering.EditionsReaderImageProvider

import kotlinx.coroutines.CoroutineScope

internal class EditionsReaderPagesStateSaver(
    private val model: EditionsReaderModel,
    private val toolbarHeight: Float,
    private val windowSize: IntSize,
    private val behavior: LazyLayoutBehavior,
    private val scope: CoroutineScope,
    private val imageProvider: EditionsReaderImageProvider,
) : Saver<EditionsReaderPagesState, Bundle> {

    override fun SaverScope.save(value: EditionsReaderPagesState): Bundle {
        return Bundle().apply {
            putParcelable("currentItem", value.currentPosition)
            putBoolean("restoreGrid", value.mode == LayoutTransition.State.Grid)
        }
    }

    override fun restore(value: Bundle): EditionsReaderPagesState? {
        // API 33 and newer use the typed getParcelable. Older versions use the untyped call with a
        // safe cast. A missing or wrongly typed value falls back to the first spread's id.
        val position = (
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                value.getParcelable("currentItem", Position::class.java)
            } else {
                @Suppress("DEPRECATION")
                value.getParcelable<Parcelable>("currentItem") as? Position
            }
            ) ?: Position(modelItemId = model.spreads.first().id)
        // A missing key defaults to false, which restores the non-grid layout.
        val restoreGrid = value.getBoolean("restoreGrid", false)

        var layoutInfo = LayoutInfo(
            swiperSize = windowSize,
            toolbarHeight = toolbarHeight,
            model = model,
        )
        if (restoreGrid) {
            layoutInfo = layoutInfo.layoutInfoGrid(currentItem = position)
        }
        return EditionsReaderPagesState(
            currentPosition = position,
            layoutInfo = layoutInfo,
            behavior = behavior,
            scope = scope,
            imageProvider = imageProvider,
        )
    }
}
