package fi.selbenix.maggio.library.news

import android.content.Context
import android.widget.FrameLayout

/** A plain container of the list's view pool. */
class PlainFrameLayout(context: Context) : FrameLayout(context)
