/*
 * Shows a row of equal-width text options and highlights the selected one with a rounded coloured
 * background. setOptions rebuilds every option view and then selects one without notifying; a tap
 * on an option calls select with notification, which redraws every background and reports the
 * index to onSelectionChanged.
 */
package fi.selbenix.maggio.library.ui.view

import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView

/**
 * A row of options of which one is selected (a segmented control).
 */
class MultiToggle @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : LinearLayout(context, attrs) {
    /**
     * Called only for selections made with notify = true, which includes taps but not the initial
     * selection made by setOptions.
     */
    var onSelectionChanged: ((Int) -> Unit)? = null
    /**
     * Read each time select runs, so a new colour shows from the next selection on.
     */
    var selectionIndicatorColor: Int = 0xFF2A6FB0.toInt()
    /**
     * Starts at -1 before any options are set.
     */
    private var selectedIndex = -1

    init {
        orientation = HORIZONTAL
    }

    /**
     * Replaces all option views. The padding is in raw pixels and each option gets weight 1, so
     * all options share the row equally.
     */
    fun setOptions(options: List<String>, selectedIndex: Int, typeface: Typeface? = null, textSizeSp: Float? = null) {
        removeAllViews()
        options.forEachIndexed { index, option ->
            addView(TextView(context).apply {
                text = option
                gravity = Gravity.CENTER
                setPadding(16, 24, 16, 24)
                typeface?.let { this.typeface = it }
                textSizeSp?.let { setTextSize(TypedValue.COMPLEX_UNIT_SP, it) }
                setOnClickListener { select(index, notify = true) }
            }, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        }
        select(selectedIndex, notify = false)
    }

    /**
     * The index is not range-checked: an index outside the options, such as -1, clears every
     * highlight. Each call builds a new background drawable for the selected option.
     */
    fun select(index: Int, notify: Boolean) {
        selectedIndex = index
        for (i in 0 until childCount) {
            (getChildAt(i) as TextView).background = if (i == index) {
                GradientDrawable().apply { setColor(selectionIndicatorColor); cornerRadius = 12f }
            } else {
                null
            }
        }
        if (notify) onSelectionChanged?.invoke(index)
    }
}
