/*
 * Turns the appconfig's colours into what the library screens draw with. ColorConfiguration
 * resolves each colour once at construction: it takes the AppColorConfiguration value when one is
 * given and otherwise a colour resource read through the context. UiConfiguration then decides
 * from the resolved primary button background whether buttons are filled (1) or outlined (0).
 * setButtonStyleNormal takes that number to paint a button's text colours and background. The
 * latest-issues backgrounds are built as new drawables on each read.
 */
package fi.selbenix.maggio.library.ui.config

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.widget.Button
import androidx.core.content.ContextCompat
import fi.selbenix.common.appconfig.ColorGroup
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.ui.config.colors.AppColorConfiguration

/**
 * The look of the library screens, from the appconfig's colours (or the app's defaults before an
 * appconfig exists).
 */
class UiConfiguration(val colorsConfiguration: ColorConfiguration) {
    /**
     * 0 means outlined buttons, 1 filled ones. Buttons are filled when asked for or when the
     * appconfig gives them a background colour.
     */
    fun getButtonStyle(isFilled: Boolean): Int =
        if (isFilled || colorsConfiguration.primaryButtonBackgroundColor.light != Color.TRANSPARENT) 1 else 0
}

/**
 * Takes the appconfig colours, or null before one exists; the kept context reads the default
 * resources here and picks each group's colour for the current theme when drawing.
 */
class ColorConfiguration(private val context: Context, colors: AppColorConfiguration?) {
    /**
     * Wraps one resource colour as a ColorGroup, read once when the property using it is
     * initialised.
     */
    private fun color(id: Int) = ColorGroup(ContextCompat.getColor(context, id))

    val libraryBackgroundColor: ColorGroup = colors?.libraryBackgroundColor ?: color(R.color.m_window_bg_color)
    val colorTabBarBackground: ColorGroup? = colors?.tabBarColorConfiguration?.tabBarBackgroundColor
    val colorPrimaryDark: ColorGroup = color(R.color.m_color_primary_dark)
    val colorAccent: ColorGroup? = colors?.libraryTintColor ?: color(R.color.m_default_color_accent)
    val primaryButtonTextColor: ColorGroup = colors?.primaryButtonTextColor ?: color(R.color.m_button_text)
    val primaryButtonDisabledTextColor: ColorGroup = colors?.primaryButtonDisabledTextColor ?: color(R.color.m_button_text_disabled)
    val primaryButtonTintColor: ColorGroup = colors?.primaryButtonBackgroundTintColor ?: color(R.color.m_button_background)
    /**
     * Transparent by default, which getButtonStyle reads as no background colour, so without an
     * appconfig buttons are outlined unless asked to be filled.
     */
    val primaryButtonBackgroundColor: ColorGroup = colors?.primaryButtonBackgroundColor ?: ColorGroup(Color.TRANSPARENT)
    val mainLatestIssuesIssueTitleColor: ColorGroup = colors?.thumbnailTitleColor ?: color(R.color.m_main_latest_issues_issue_title_color)
    val secondaryLatestIssuesIssueTitleColor: ColorGroup = colors?.secondaryIssuesTitleColor ?: color(R.color.m_secondary_latest_issues_title_color)
    private val mainIssuesBackgroundColor = colors?.mainIssuesBackgroundColor ?: color(R.color.m_main_latest_issues_gradient_background_2)
    /**
     * An empty array when there is no appconfig, which makes mainLatestIssuesBackground fall back
     * to the plain colour.
     */
    private val gradientColors = colors?.mainIssuesBackgroundGradientColors ?: IntArray(0)
    private val secondaryIssuesBackgroundColor = colors?.secondaryIssuesBackgroundColor ?: ColorGroup(Color.TRANSPARENT)

    /** A gradient when the appconfig gives two or more colours, else the plain background. */
    val mainLatestIssuesBackground: Drawable
        get() = if (gradientColors.size >= 2) {
            // The gradient runs top to bottom through the colours in array order, so with two
            // colours the first is at the top; each read builds a new drawable.
            GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, gradientColors)
        } else {
            ColorDrawable(mainIssuesBackgroundColor.colorForCurrentTheme(context))
        }

    /**
     * Resolves the transparent-by-default colour against the theme of the caller's context rather
     * than the one this object holds.
     */
    fun getSecondaryLatestIssuesBackground(context: Context): Drawable =
        ColorDrawable(secondaryIssuesBackgroundColor.colorForCurrentTheme(context))

    /**
     * buttonStyle is getButtonStyle's result: 0 means outlined and any other value means filled; a
     * disabled button shows the disabled text colour whatever the style.
     */
    fun setButtonStyleNormal(button: Button, buttonStyle: Int) {
        val ctx = button.context
        button.setTextColor(
            ColorStateList(
                arrayOf(intArrayOf(-android.R.attr.state_enabled), intArrayOf()),
                // An outlined button has no fill of its own, so its label takes the outline's colour.
                intArrayOf(
                    primaryButtonDisabledTextColor.colorForCurrentTheme(ctx),
                    (if (buttonStyle == 0) primaryButtonTintColor else primaryButtonTextColor).colorForCurrentTheme(ctx),
                ),
            ),
        )
        // No theme tint (a MaterialButton's) paints over the background below.
        button.backgroundTintList = null
        button.background = GradientDrawable().apply {
            cornerRadius = ctx.resources.getDimension(R.dimen.m_button_corner_radius)
            // Outlined: a transparent fill with a stroke in the tint colour, the same colour the
            // label gets above.
            if (buttonStyle == 0) {
                setColor(Color.TRANSPARENT)
                setStroke(ctx.resources.getDimension(R.dimen.m_button_stroke_width).toInt(), primaryButtonTintColor.colorForCurrentTheme(ctx))
            } else {
                // Filled: the primary button background colour with no stroke, under a label in
                // primaryButtonTextColor.
                setColor(primaryButtonBackgroundColor.colorForCurrentTheme(ctx))
            }
        }
    }
}
