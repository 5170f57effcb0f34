package fi.selbenix.maggio.library.news

import android.content.Context
import android.widget.FrameLayout

/** The view of one item (row cell) of the news list; its children come from the view pool. */
class NewsItemView(context: Context) : FrameLayout(context)
