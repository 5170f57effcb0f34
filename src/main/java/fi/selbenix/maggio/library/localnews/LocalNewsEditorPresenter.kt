/*
 * Builds the editor in code on each open: a scroll view with a vertical list holding an optional
 * prompt, one checkbox per tab of the group, and a close button. Choices go into a local copy of
 * the saved ids. They are written back and reported to the listener only when close is pressed. At
 * most one editor view exists, because opening or closing first removes the current one.
 */
package fi.selbenix.maggio.library.localnews

import android.view.Gravity
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.model.TabGroupConfig
import fi.selbenix.maggio.library.news.NewsArticleHttpServer
import fi.selbenix.maggio.library.paywall.AssetPackHtmlProvider
import fi.selbenix.maggio.library.standalone.R

/** The screens of the local news editor. */
enum class Screen {
    /** Nothing picked yet: the editor with a prompt to pick feeds. */
    EMPTY_IDS_LIST,
    /**
     * EDITOR shows the same checkbox list without the prompt.
     */
    EDITOR,
}

/**
 * The editor where the user picks the feeds of the local news (the tabs of the editable group),
 * shown over the news list.
 */
class LocalNewsEditorPresenter(
    private val tabGroupConfig: TabGroupConfig,
    private val httpServer: NewsArticleHttpServer,
    private val container: ViewGroup,
    private val assetPackHtmlProvider: AssetPackHtmlProvider,
) {
    interface Listener {
        fun onCloseButtonClicked(selectionDidChange: Boolean)
    }

    private var listener: Listener? = null
    private var editorView: ViewGroup? = null
    /**
     * Both Provider.static values are read once, when the presenter is constructed.
     */
    private val idListManager = Provider.static.localNewsFeedIdListManager
    private val localeContext = Provider.static.localeContext

    fun setListener(listener: Listener?) {
        this.listener = listener
    }

    fun openEditorAt(screen: Screen) {
        // Any earlier editor is removed first, so repeated opens don't stack views in the
        // container.
        dispose()
        val context = container.context
        // This snapshot is compared with the final selection, and List equality depends on order.
        // If a feed is unchecked and checked again, it moves to the end: before [a, b] ends as [b,
        // a], which is reported as a change.
        val before = idListManager.ids
        val selected = before.toMutableList()
        // The tabs keep the user profile's order and are filtered to members of the group. Saved
        // ids with no matching tab stay in the selection but get no checkbox.
        val tabs = Provider.static.userProfile.tabConfigurations.orEmpty().filter { tabGroupConfig.hasTabId(it.identifier) }
        val list = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            // The padding values are raw pixels.
            setPadding(32, 32, 32, 32)
            setBackgroundColor(context.getColor(R.color.m_window_bg_color))
        }
        if (screen == Screen.EMPTY_IDS_LIST) {
            list.addView(TextView(context).apply { text = localeContext.getString(R.string.ui_local_news_pick_feeds) })
        }
        tabs.forEach { tab ->
            list.addView(CheckBox(context).apply {
                text = tab.title
                // The checked state is set before the listener is attached, so setting it does not
                // change the selection.
                isChecked = tab.identifier in selected
                setOnCheckedChangeListener { _, checked ->
                    if (checked) selected += tab.identifier else selected -= tab.identifier
                }
            })
        }
        list.addView(Button(context).apply {
            text = localeContext.getString(R.string.ui_close_button)
            gravity = Gravity.CENTER
            setOnClickListener {
                // The selection is written back on every close, even when nothing changed.
                idListManager.ids = selected
                dispose()
                // The comparison reads local values, so it still works after dispose has removed
                // the view.
                listener?.onCloseButtonClicked(selected != before)
            }
        })
        val view = ScrollView(context).apply { addView(list) }
        container.addView(view, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        editorView = view
    }

    /**
     * When no editor is shown, this does nothing except clear the field again.
     */
    fun dispose() {
        editorView?.let { container.removeView(it) }
        editorView = null
    }
}
