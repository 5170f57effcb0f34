package fi.selbenix.common.utils

import android.content.res.ColorStateList

/** Builds a ColorStateList; entries are matched in the order they are added. */
class ColorStateListBuilder private constructor() {
    private val states = mutableListOf<IntArray>()
    private val colors = mutableListOf<Int>()

    /** Adds [color] for the [states] (negative ids mean "not"); no states matches everything. */
    fun addState(vararg states: Int, color: Int) {
        this.states.add(states)
        colors.add(color)
    }

    companion object {
        @JvmStatic
        fun build(block: ColorStateListBuilder.() -> Unit): ColorStateList {
            val builder = ColorStateListBuilder().apply(block)
            return ColorStateList(builder.states.toTypedArray(), builder.colors.toIntArray())
        }
    }
}
