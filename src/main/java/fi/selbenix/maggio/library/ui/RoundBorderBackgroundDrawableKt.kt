/*
 * Builds the rounded, bordered background, passing its arguments on in the order the drawable's
 * constructor expects.
 */
@file:JvmName("RoundBorderBackgroundDrawableKt")

package fi.selbenix.maggio.library.ui

import android.graphics.drawable.Drawable
import androidx.annotation.ColorInt

fun createRoundBorderBackground(radius: Float, @ColorInt color: Int, strokeWidth: Float, @ColorInt strokeColor: Int): Drawable {
    return RoundBorderBackgroundDrawable(color, strokeColor, strokeWidth, radius)
}
