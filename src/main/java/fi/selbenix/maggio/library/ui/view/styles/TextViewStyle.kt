package fi.selbenix.maggio.library.ui.view.styles

import android.graphics.Typeface
import fi.selbenix.common.appconfig.ColorGroup

/**
 * Font, size and colour of a text. The typeface is made on first use (it may load a font file).
 */
class TextViewStyle<T : Typeface>(
    typefaceProvider: () -> T,
    val textSizeSP: Float,
    val color: ColorGroup,
) {
    val typeface: T by lazy(typefaceProvider)
}
