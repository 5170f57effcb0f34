package fi.selbenix.booklibraryui

import android.view.ViewGroup
import fi.selbenix.booklibraryui.databinding.BooklibraryuiMiniplayerBinding
import io.reactivex.Observable
import io.reactivex.Single

/** The host's top bar for the library's screens. */
interface ActionBarProvider {
    sealed class ButtonClick {
        object Back : ButtonClick()
        object BookActions : ButtonClick()
    }

    /** What the host's bar adds to a screen: its miniplayer and how to lay it out. */
    class ExtraContents(val miniplayerBinding: BooklibraryuiMiniplayerBinding, val miniplayerConfig: MiniplayerController.Config)

    /** Clicks of the bar's buttons. */
    val onButtonClicked: Observable<ButtonClick>

    /**
     * Puts the bar for the screen at [position] (a navigation item id, null for a pushed screen)
     * titled [titleKey] into [actionBarView]; null when no bar can be made.
     */
    fun actionBar(position: Int?, titleKey: String?, actionBarContainerView: ViewGroup, actionBarView: ViewGroup): Single<ExtraContents>?
}
