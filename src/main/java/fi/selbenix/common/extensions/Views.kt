/*
 * Sets or clears tints on views. A null argument removes the tint list, and any other value
 * applies a single-color ColorStateList to the compound drawables or the image.
 */
package fi.selbenix.common.extensions

import android.content.res.ColorStateList
import android.widget.ImageView
import android.widget.TextView

import androidx.annotation.ColorRes
import androidx.core.content.ContextCompat
import androidx.core.widget.TextViewCompat

fun TextView.setDrawableTintColorFromInt(color: Int?) {
    if (color != null) {
        // TextViewCompat is used so the compound drawable tint also works on older API levels.
        TextViewCompat.setCompoundDrawableTintList(this, ColorStateList.valueOf(color))
    } else {
        TextViewCompat.setCompoundDrawableTintList(this, null)
    }
}

fun ImageView.setTintColorFromInt(color: Int?) {
    if (color != null) {
        imageTintList = ColorStateList.valueOf(color)
    } else {
        imageTintList = null
    }
}

fun ImageView.setTintColorFromResource(@ColorRes id: Int?) {
    if (id != null) {
        // The resource id is turned into a color int using the view's own context.
        imageTintList = ColorStateList.valueOf(ContextCompat.getColor(context, id))
    } else {
        imageTintList = null
    }
}
