package fi.selbenix.booklibraryui.binding

import android.graphics.Typeface

/**
 * The fonts and colours the library's views bind to by key, read from the host's [Fonts] and
 * [Colors] once and kept until [clear].
 */
class DataBindingValueProvider(private val fonts: Fonts?, private val colors: Colors?) {
    interface Fonts {
        /** The typeface for [key], null for the default one. */
        fun font(key: String): Typeface?
    }

    interface Colors {
        /** The colour (ARGB) for [key], null for the default one. */
        fun color(key: String): Int?
    }

    private val typefaces = HashMap<String, Typeface?>()
    private val colorValues = HashMap<String, Int?>()

    @Synchronized
    fun typeface(key: String): Typeface? = typefaces.getOrPut(key) { fonts?.font(key) }

    @Synchronized
    fun color(key: String): Int? = colorValues.getOrPut(key) { colors?.color(key) }

    @Synchronized
    fun clear() {
        typefaces.clear()
        colorValues.clear()
    }
}
