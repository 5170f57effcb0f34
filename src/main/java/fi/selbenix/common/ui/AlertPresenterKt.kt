/*
 * Holds the preference keys and time threshold used by the alert presenter, and a helper that
 * builds the dialog's title view.
 */
package fi.selbenix.common.ui

import android.content.Context
import android.graphics.Color
import android.util.TypedValue
import android.view.View
import android.widget.TextView
import fi.selbenix.common.R

internal const val KEY_LAST_ALERT_IDENTIFIER = "lastAlertIdentifierKey"
internal const val KEY_LAST_SHOWN_PREFIX = "lastshown"
internal const val ALWAYS_SHOW_THRESHOLD = 300000 // 5 minutes

fun titleViewForAlert(context: Context, text: String): View = TextView(context).apply {
    this.text = text
    val padding = context.resources.getDimensionPixelSize(R.dimen.richie_alert_padding)
    // Bottom padding is zero, so the title sits directly above the dialog's items.
    this.setPadding(padding, padding, padding, 0)

    this.setTextSize(
        TypedValue.COMPLEX_UNIT_PX,
        context.resources.getDimension(R.dimen.richie_alert_font_size),
    )
    this.setTextColor(Color.BLACK)
}
