package fi.selbenix.maggio.library.ui.config

import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.widget.Button
import com.google.gson.annotations.SerializedName
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.ui.view.styles.typefaceFromName

/** The look of the e-edition lists: the button of the latest edition. */
data class LibraryEditionsDisplayConfig(
    @SerializedName("latest_issue") val latestIssue: LatestIssue,
) {
    data class LatestIssue(@SerializedName("default_button") val defaultButton: ButtonDisplayConfig?)
}

/** Styles the button as the config says; without a config the button keeps its style. */
fun Button.configureButtonStyle(config: ButtonDisplayConfig?) {
    config ?: return
    typeface = typefaceFromName(config.font.name)
    setTextSize(TypedValue.COMPLEX_UNIT_SP, config.font.size)
    setTextColor(config.textColor.colorForCurrentTheme(context))
    isAllCaps = config.allCaps
    // No theme tint (a MaterialButton's) paints over the background below.
    backgroundTintList = null
    background = GradientDrawable().apply {
        cornerRadius = resources.getDimension(R.dimen.m_button_corner_radius)
        setColor(config.backgroundColor.colorForCurrentTheme(context))
        setStroke(resources.getDimension(R.dimen.m_button_stroke_width).toInt(), config.borderColor.colorForCurrentTheme(context))
    }
}
