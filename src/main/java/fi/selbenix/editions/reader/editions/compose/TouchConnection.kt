package fi.selbenix.editions.reader.editions.compose

import android.graphics.Paint

/**
 * Who handles the current touch: the swiper's gesture detection or an embedded view (an ad) that
 * asked for it.
 */
class TouchConnection {
    enum class Type { NONE, UNHANDLED, PENDING, VERTICAL_HANDLED }

    @Volatile
    private var currentType = Type.NONE
    val type: Type get() = currentType

    fun setType(type: Type) {
        currentType = type
    }
}

/** Paints a page item's bitmaps; filtered so that scaled pages look smooth. */
class PageItemImagePaintContext {
    val paint = Paint(Paint.FILTER_BITMAP_FLAG or Paint.ANTI_ALIAS_FLAG)
}

/**
 * Tunes [detectZoomGesturesAndFling]: [panZoomLock] drops rotation from zoom gestures and
 * [disableDoubleTap] turns double taps into two taps.
 */
data class DetectZoomGesturesAndFlingConfig(
    val shouldDetectGesture: () -> Boolean = { true },
    val panZoomLock: Boolean = false,
    val disableDoubleTap: () -> Boolean = { false },
)
