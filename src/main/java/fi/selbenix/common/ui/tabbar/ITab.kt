package fi.selbenix.common.ui.tabbar

import android.graphics.drawable.Drawable
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.fragment.app.Fragment

/**
 * ITab provides a simple interface describing a tab.
 */
public interface ITab {

    public val id: Int

    public fun fragment(): Fragment

    /**
     * The localized title and icon of the tab. Use this to find the info
     * for the device's current locale.
     */
    public data class LocalInfo(
        public val title: String,
        public val icon: Drawable
    )

    /**
     * The title and icon resource ids needed to resolve the info for the
     * device's current locale. Use this to find localized resource identifiers.
     */
    public data class IdentifierInfo(
        @StringRes public val titleId: Int,
        @DrawableRes public val iconId: Int
    )

    /**
     * Always present, already resolved for the current locale.
     */
    public val localInfo: LocalInfo

    /**
     * Unlike localInfo, this may be null, so callers needing resource ids must handle its absence.
     */
    public val identifierInfo: IdentifierInfo?
}
