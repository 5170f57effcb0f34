package fi.selbenix.maggio.library.ui.view.styles

import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View
import fi.selbenix.common.CommonIntentLauncher

/**
 * A link inside a text of a news layout. The layout finds the span under a tap and routes its url;
 * a click reaching the span itself opens the url.
 */
class CustomClickableSpan(val url: String) : ClickableSpan() {
    override fun onClick(widget: View) {
        CommonIntentLauncher.openUrl(url, widget.context)
    }

    override fun updateDrawState(ds: TextPaint) {
        ds.isUnderlineText = true
    }
}
