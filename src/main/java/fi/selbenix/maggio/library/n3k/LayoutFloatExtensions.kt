/*
 * Converts between density-independent points and pixels using the system display metrics rather
 * than those of a particular context. For example, at density 2.0, 10 points become 20 pixels and
 * 20 pixels become 10 points.
 */
package fi.selbenix.maggio.library.n3k

import android.content.res.Resources
import android.util.TypedValue

fun Float.dpToPixels(): Float = TypedValue.applyDimension(
  TypedValue.COMPLEX_UNIT_DIP, this, Resources.getSystem().displayMetrics,
)

fun Float.pxToPoints(): Float = this / Resources.getSystem().displayMetrics.density

fun Double.dpToPixels(): Double = TypedValue.applyDimension(
  TypedValue.COMPLEX_UNIT_DIP, this.toFloat(), Resources.getSystem().displayMetrics,
).toDouble()

fun Double.pxToPoints(): Double = this / Resources.getSystem().displayMetrics.density

// Plain-call forms of the conversions above, as the view code calls them.
@JvmName("dpToPixelsOf")
fun dpToPixels(value: Double): Double = value.dpToPixels()

/**
 * Both plain-call overloads share one JVM name and differ only by parameter type.
 */
@JvmName("dpToPixelsOf")
fun dpToPixels(value: Float): Float = value.dpToPixels()

/**
 * The Int pixel value is widened to Double before dividing, so fractions survive: 3 px at density
 * 2.0 gives 1.5.
 */
fun pxToPoints(value: Int): Double = value.toDouble().pxToPoints()
