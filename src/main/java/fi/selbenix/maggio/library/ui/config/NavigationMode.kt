/*
 * Enums Gson reads from the appconfig strings named in each SerializedName, such as "with_buttons"
 * for WITH_BUTTONS.
 */
package fi.selbenix.maggio.library.ui.config

import com.google.gson.annotations.SerializedName

enum class NavigationMode {
    @SerializedName("tabbed") TABBED,
    @SerializedName("menu") MENU,
    @SerializedName("with_buttons") WITH_BUTTONS,
    @SerializedName("auto") AUTO,
}

enum class AppLogoPosition {
    @SerializedName("left") LEFT,
    @SerializedName("center") CENTER,
}
