/*
 * Looks up icons for the top bar buttons. The top bar config names an image for each button id,
 * and that image is fetched from the current asset pack as the name plus ".png". Plain buttons get
 * null when the config, its entry or the image is missing. The bookmark toggle falls back to a
 * built-in bookmark drawable.
 */
package fi.selbenix.maggio.library.ui.libraryswiper

import android.content.res.Resources
import android.graphics.drawable.Drawable
import androidx.core.content.res.ResourcesCompat
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.ui.TopBarButtonIds
import fi.selbenix.maggio.library.ui.config.TopBarConfig

/**
 * Icons of the top bar buttons: the asset pack images the top bar config names.
 */
class TabBarButtonImagesProvider(private val topBarConfig: TopBarConfig?) {
    /**
     * A null name gives null without touching the asset pack.
     */
    private fun drawable(icon: String?): Drawable? =
        icon?.let { Provider.static.assetPackProvider.assetPack?.getDrawable("$it.png") }

    fun drawableForButtonId(id: String): Drawable? = drawable(
        when (id) {
            TopBarButtonIds.SEARCH -> topBarConfig?.searchConfig?.icon
            TopBarButtonIds.SETTINGS -> topBarConfig?.settingsConfig?.icon
            TopBarButtonIds.NOTIFICATIONS -> topBarConfig?.notificationsConfig?.icon
            TopBarButtonIds.SHARE -> topBarConfig?.shareArticleConfig?.icon
            TopBarButtonIds.DOWNLOADS -> topBarConfig?.downloadsConfig?.icon
            else -> null
        },
    )

    fun drawableForToggleButtonId(id: String, isOn: Boolean, resources: Resources): Drawable? {
        // Only the bookmark id is treated as a toggle; any other id gets null.
        if (id != TopBarButtonIds.BOOKMARK) return null
        val config = topBarConfig?.bookmarkConfig
        // The selected or unselected image is picked by isOn. When that image is missing, the same
        // built-in drawable serves both states.
        return drawable(if (isOn) config?.selected?.icon else config?.unselected?.icon)
            ?: ResourcesCompat.getDrawable(resources, R.drawable.ic_bookmark_black_24dp, null)
    }
}
