package fi.selbenix.maggio.library.news

import android.content.Context
import android.widget.FrameLayout
import android.widget.TextView

/** A text of the news list: a TextView inside a frame that carries the background and padding. */
class LabelWrapper(context: Context) : FrameLayout(context) {
    val label: TextView = TextView(context)

    init {
        addView(label)
    }
}
