/*
 * Extensions that place a view inside a FrameLayout by writing its margins and size, converting
 * logical points to pixels with dpToPixels and truncating each with toInt. Each one reuses or
 * builds FrameLayout params, edits them, then assigns layoutParams back so the view requests a new
 * layout.
 */
package fi.selbenix.maggio.library.n3k

import android.view.View
import android.widget.FrameLayout

// Sets this view's layout params to make it have the exact given frame, in logical screen points.
fun View.setFrame(frame: LayoutRect) {
  // Existing FrameLayout params are reused. Params of any other kind, or none, are replaced by
  // fresh 0x0 params, and their other settings are lost.
  val params = layoutParams.let { it as? FrameLayout.LayoutParams } ?: FrameLayout.LayoutParams(0, 0)
  params.leftMargin = frame.x.dpToPixels().toInt()
  params.topMargin = frame.y.dpToPixels().toInt()
  params.width = frame.width.dpToPixels().toInt()
  params.height = frame.height.dpToPixels().toInt()
  layoutParams = params
}

fun View.setFrame(left: Double, top: Double, width: Double, height: Double) {
  // The same conversion as the LayoutRect overload, taking the four values separately.
  val params = layoutParams.let { it as? FrameLayout.LayoutParams } ?: FrameLayout.LayoutParams(0, 0)
  params.leftMargin = left.dpToPixels().toInt()
  params.topMargin = top.dpToPixels().toInt()
  params.width = width.dpToPixels().toInt()
  params.height = height.dpToPixels().toInt()

  layoutParams = params
}

fun View.setOrigin(point: LayoutPoint) {
  // Unlike setFrame, other kinds of params are converted with the copy constructor, which keeps
  // their width and height. MATCH_PARENT is used only when the view has no params.
  val params = layoutParams.let { it as? FrameLayout.LayoutParams ?: it?.let { p -> FrameLayout.LayoutParams(p) } }
    ?: FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
  params.leftMargin = point.x.dpToPixels().toInt()
  params.topMargin = point.y.dpToPixels().toInt()
  layoutParams = params
}
