/*
 * Acts as the RecyclerView adapter for the settings page. update asks createSettingsViewModel for
 * a model, passing in the previous one, and then applies either a full reload or per-item change
 * notifications. Updates run once at start, on each sign-in state emission, and on each combined
 * emission of the news cache status and size. onDestroy must be called to stop the last two.
 * Binding reads the current model and turns each item into a card of button rows, a toggle or a
 * version text, and every tap goes to the settings page interactor.
 */
package fi.selbenix.maggio.library.ui

import android.content.Context
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import fi.selbenix.common.StorageOption
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.login.LoginStateProvider
import fi.selbenix.maggio.library.news.cache.SettingsNewsCache
import fi.selbenix.maggio.library.standalone.databinding.MFragmentSettingsPageBinding
import fi.selbenix.maggio.library.standalone.databinding.MViewExtraSettingsCardBinding
import fi.selbenix.maggio.library.standalone.databinding.SettingsItemButtonBinding
import fi.selbenix.maggio.library.standalone.databinding.SettingsItemToggleBinding
import fi.selbenix.maggio.library.util.LocaleContext
import io.reactivex.disposables.Disposable
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch

/**
 * Renders the settings view model as a list (button groups, toggles, the app version) and hands
 * taps to the interactor. The model is built again when the sign-in state or the news download
 * changes.
 */
class SettingsViewController(
    private val binding: MFragmentSettingsPageBinding,
    private val context: Context,
    private val localeContext: LocaleContext,
    private val userProfile: UserProfile,
    private val layoutInflater: LayoutInflater,
    private val lifecycleScope: CoroutineScope,
    private val newsCache: SettingsNewsCache?,
    private val loginStateProvider: LoginStateProvider?,
    private val settingsPageInteractor: SettingsPageInteractor,
) : RecyclerView.Adapter<SettingsViewController.ViewHolder>() {
    /**
     * Holds no view references; each bind looks up its views again through the generated binding
     * classes.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view)

    private var model: SettingsViewModel? = null
    private var newsCacheJob: Job? = null
    /**
     * Each login state change rebuilds the model as a non-dynamic update; the subscription is
     * disposed in onDestroy.
     */
    private val loginStateSubscription: Disposable? =
        loginStateProvider?.loginState?.subscribe { lifecycleScope.launch { update(isDynamicContentUpdate = false) } }

    init {
        lifecycleScope.launch { update(isDynamicContentUpdate = false) }
        // combine emits once both flows have a value and again whenever either one changes. The
        // values themselves are dropped because update reads the current ones from the cache.
        newsCacheJob = newsCache?.let { cache ->
            cache.status.combine(cache.cacheSize) { _, _ -> Unit }
                .onEach { update(isDynamicContentUpdate = true) }
                .launchIn(lifecycleScope)
        }
    }

    /**
     * The previous model and the flag are handed to the builder, and its result decides how much
     * of the list is redrawn.
     */
    private suspend fun update(isDynamicContentUpdate: Boolean) {
        // Hides the busy overlay that a tap on a button with showLoadingIndicator set turned on;
        // every rebuild clears it.
        binding.settingsBusyView.visibility = View.GONE
        val result = createSettingsViewModel(
            context,
            localeContext,
            userProfile,
            loginStateProvider,
            isDynamicContentUpdate,
            newsCache?.status?.value ?: SettingsNewsCache.CachingStatus.Inactive,
            newsCache?.cacheSize?.value ?: 0L,
            model,
        )
        when (result) {
            is SettingsViewModelResult.New -> {
                model = result.model
                // Only a new model can change the page background, and the colour is picked for
                // the current theme.
                result.model.backgroundColor?.let { binding.root.setBackgroundColor(it.colorForCurrentTheme(context)) }
                // A whole-list refresh, because the item count and item types may differ from the
                // old model.
                notifyDataSetChanged()
            }
            is SettingsViewModelResult.Updated -> {
                model = result.model
                // Only the listed positions are bound again; updatedItems of [2] rebinds just the
                // third item, and the rest keep their views.
                result.updatedItems.forEach { notifyItemChanged(it) }
            }
        }
    }

    fun onDestroy() {
        newsCacheJob?.cancel()
        loginStateSubscription?.dispose()
    }

    /**
     * Zero until the first update finishes, so the list starts empty.
     */
    override fun getItemCount(): Int = model?.items?.size ?: 0

    /**
     * The model cannot be null here, because the RecyclerView only asks about positions below
     * getItemCount, which is zero while there is no model.
     */
    override fun getItemViewType(position: Int): Int = when (model!!.items[position]) {
        is SettingsViewModelItem.ButtonGroup -> TYPE_GROUP
        is SettingsViewModelItem.Toggle -> TYPE_TOGGLE
        is SettingsViewModelItem.AppVersion -> TYPE_VERSION
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder = ViewHolder(
        when (viewType) {
            TYPE_GROUP -> MViewExtraSettingsCardBinding.inflate(layoutInflater, parent, false).root
            TYPE_TOGGLE -> SettingsItemToggleBinding.inflate(layoutInflater, parent, false).root
            else -> TextView(context).apply {
                layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                // These padding values are raw pixels, not dp.
                setPadding(48, 32, 48, 32)
            }
        },
    )

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val model = model ?: return
        when (val item = model.items[position]) {
            is SettingsViewModelItem.ButtonGroup -> bindGroup(MViewExtraSettingsCardBinding.bind(holder.itemView), item, model.config)
            is SettingsViewModelItem.Toggle -> bindToggle(SettingsItemToggleBinding.bind(holder.itemView), item, model.config)
            is SettingsViewModelItem.AppVersion -> (holder.itemView as TextView).apply {
                text = item.text
                // Passing null clears a listener left from an earlier bind of this recycled view.
                setOnClickListener(item.onClick?.let { onClick -> View.OnClickListener { onClick() } })
            }
        }
    }

    private fun bindGroup(card: MViewExtraSettingsCardBinding, group: SettingsViewModelItem.ButtonGroup, config: UiConfig) {
        card.extraSettingsTitle.text = group.title
        card.extraSettingsTitle.visibility = if (group.title == null) View.GONE else View.VISIBLE
        config.groupTitleFont?.let {
            card.extraSettingsTitle.typeface = it.typeface
            card.extraSettingsTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, it.size)
        }
        config.groupTitleTextColor?.let { card.extraSettingsTitle.setTextColor(it) }
        card.settingsItemGroupDescription.text = group.footer
        card.settingsItemGroupDescription.visibility = if (group.footer == null) View.GONE else View.VISIBLE
        config.groupHelpTextColor?.let { card.settingsItemGroupDescription.setTextColor(it) }
        config.background?.let {
            // The card background is replaced by a rounded, bordered drawable built from the
            // config's radius, colour and stroke.
            card.mExtraSettingsCardViewContainer.background = createRoundBorderBackground(it.radius, it.color, it.strokeWidth, it.strokeColor)
        }
        val container = card.extraSettingsButtonContainer
        // Rows from an earlier bind of a recycled card are dropped before the rows are inflated
        // again; the trailing button, if any, comes after the group's own items.
        container.removeAllViews()
        (group.items + listOfNotNull(group.trailingButton)).forEach { item ->
            val row = SettingsItemButtonBinding.inflate(layoutInflater, container, true)
            // Button rows and progress rows share one inflated layout, so a button row hides its
            // progress part and a progress row hides its button.
            when (item) {
                is SettingsButton -> {
                    row.progressContainer.visibility = View.GONE
                    bindButton(row.button, item)
                }
                is SettingsButtonProgress -> {
                    row.button.visibility = View.GONE
                    row.progressContainer.visibility = View.VISIBLE
                    row.progressBar.progress = item.progress
                    row.cancelButton.text = item.cancelButton.title
                    row.cancelButton.isEnabled = item.cancelButton.isEnabled
                    // The cancel button goes through the same interactor as any other button, but
                    // it never shows the busy overlay.
                    row.cancelButton.setOnClickListener { settingsPageInteractor.onButtonTapped(item.cancelButton) }
                }
            }
        }
    }

    private fun bindButton(button: Button, item: SettingsButton) {
        button.text = item.title
        button.isEnabled = item.isEnabled
        // Without a per-button uiConfig, the layout's own look is kept.
        item.uiConfig?.let { ui ->
            button.typeface = ui.font.typeface
            button.setTextSize(TypedValue.COMPLEX_UNIT_SP, ui.font.size)
            button.setTextColor(ui.textColor)
            button.isAllCaps = ui.isAllCaps
            // No theme tint (a MaterialButton's) paints over the background below.
            button.backgroundTintList = null
            button.background = createRoundBorderBackground(ui.background.radius, ui.background.color, ui.background.strokeWidth, ui.background.strokeColor)
        }
        button.setOnClickListener {
            // The overlay stays until the next update hides it; nothing else in this class clears
            // it.
            if (item.showLoadingIndicator) binding.settingsBusyView.visibility = View.VISIBLE
            settingsPageInteractor.onButtonTapped(item)
        }
    }

    private fun bindToggle(toggle: SettingsItemToggleBinding, item: SettingsViewModelItem.Toggle, config: UiConfig) {
        toggle.settingsItemToggleTitle.text = item.title
        toggle.settingsItemToggleDescription.text = item.description
        // A toggle's own config replaces the page config as a whole, not field by field.
        val ui = item.uiConfig ?: config
        ui.selectionIndicatorColor?.let { toggle.settingsItemToggleToggle.selectionIndicatorColor = it }
        toggle.settingsItemToggleToggle.setOptions(item.options, item.selectedIndex, ui.font?.typeface, ui.font?.size)
        // The chosen index is used directly as a position in StorageOption.entries, so the options
        // must be listed in that enum's order.
        toggle.settingsItemToggleToggle.onSelectionChanged = { index ->
            when (item.toggleType) {
                ToggleType.STORAGE_SELECTION -> userProfile.storageLocation = StorageOption.entries[index]
            }
        }
    }

    private companion object {
        /**
         * View type ids; the else branch of onCreateViewHolder handles TYPE_VERSION.
         */
        const val TYPE_GROUP = 0
        const val TYPE_TOGGLE = 1
        const val TYPE_VERSION = 2
    }
}
