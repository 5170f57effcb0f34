package fi.selbenix.maggio.library.news

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import androidx.cardview.widget.CardView

/**
 * A styled container of the news list: a CardView (background colour, corner radius) without
 * shadow padding, with an optional border drawn over its content.
 */
open class PlainCardView(context: Context) : CardView(context) {
    private val border = GradientDrawable().apply { setColor(Color.TRANSPARENT) }
    private var borderColor: Int? = null
    private var borderWidth: Int = 0

    init {
        useCompatPadding = false
        preventCornerOverlap = false
        cardElevation = 0f
        setCardBackgroundColor(Color.TRANSPARENT)
        foreground = border
    }

    override fun setRadius(radius: Float) {
        super.setRadius(radius)
        border.cornerRadius = radius
    }

    fun setBorderColor(color: Int?) {
        borderColor = color
        updateBorder()
    }

    fun setBorderWidth(width: Number?) {
        borderWidth = width?.toInt() ?: 0
        updateBorder()
    }

    private fun updateBorder() {
        val color = borderColor
        if (color != null && borderWidth > 0) border.setStroke(borderWidth, color) else border.setStroke(0, Color.TRANSPARENT)
    }
}
