package fi.selbenix.maggio.library.ui.libraryswiper

import android.graphics.drawable.Drawable
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.ui.config.TopBarConfig

/**
 * The app's logo from the asset pack: AppLogo.png for the tab bar, AppLogo-menu.png for the menu
 * navigation (AppLogo.png when absent) and the top bar's configured logo for the button bar.
 */
class AppLogoProvider(private val topBarConfig: TopBarConfig? = Provider.static.userProfile.appConfig?.topBarConfig) {
    private fun drawable(name: String): Drawable? = Provider.static.assetPackProvider.assetPack?.getDrawable(name)

    val appLogoDrawable: Drawable?
        get() = drawable("AppLogo.png")

    val appLogoDrawableForMenuTabNavigator: Drawable?
        get() = drawable("AppLogo-menu.png") ?: appLogoDrawable

    val appLogoDrawableForTopBarWithButtons: Drawable?
        get() = drawable("${topBarConfig?.logo ?: "AppLogo-48h"}.png") ?: appLogoDrawable
}
