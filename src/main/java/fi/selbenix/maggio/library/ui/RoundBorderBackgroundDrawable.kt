/*
 * A GradientDrawable with one fill color, rounded corners and a solid border; the border width is
 * truncated, so 1.8f becomes 1.
 */
package fi.selbenix.maggio.library.ui

import android.graphics.drawable.GradientDrawable
import androidx.annotation.ColorInt

class RoundBorderBackgroundDrawable(
    @ColorInt backgroundColor: Int,
    @ColorInt borderColor: Int,
    borderWidth: Float,
    cornerRadius: Float,
) : GradientDrawable() {
    init {
        setColor(backgroundColor)
        setCornerRadius(cornerRadius)
        setStroke(borderWidth.toInt(), borderColor)
    }
}
