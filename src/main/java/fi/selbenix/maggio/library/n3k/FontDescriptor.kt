/*
 * Pairs a platform typeface with the text size to draw it at.
 */
package fi.selbenix.maggio.library.n3k

import android.graphics.Typeface

public data class FontDescriptor(
    public val typeface: Typeface,
    public val size: Double,
)
