/*
 * Shows the push notification settings screen: a master switch, a description and one switch per
 * topic. onCreate builds an interactor around the profile-backed settings and registers the
 * fragment as its listener. Without a configuration the interactor stays unset, so the master
 * switch and onStart check before calling it. Rendering always goes through updateViews, fed by
 * onStart pulling interactor.viewModel() or by the interactor pushing to onViewModelUpdate. Switch
 * flips go back to the interactor, and the close button and dark background dismiss the screen
 * through the navigation coordinator.
 */
package fi.selbenix.maggio.library.notifications.settingsui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.notifications.NotificationsManager
import fi.selbenix.maggio.library.notifications.PushNotificationConfigProvider
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.ui.NavigationCoordinator
import fi.selbenix.maggio.library.util.InsetsViewModel
import fi.selbenix.maggio.library.util.LocaleContext
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

class PushNotificationSettingsFragment : Fragment(), PushNotificationSettingsInteractor.Listener {

    private val notificationsManager: NotificationsManager = Provider.static.notificationsManager
    private val userProfile: UserProfile = Provider.static.userProfile
    private val pushNotificationConfigProvider: PushNotificationConfigProvider =
            Provider.static.pushNotificationConfigProvider
    private val localeContext: LocaleContext = Provider.static.localeContext
    /**
     * Set only in onCreate, and only when a configuration exists, so reading it unset throws and
     * callers check isInitialized first. The topic switch listeners skip that check because their
     * adapter is built only in updateViews, which runs only once the interactor exists.
     */
    lateinit var interactor: PushNotificationSettingsInteractor
    private val insetsViewModel by activityViewModels<InsetsViewModel>()

    companion object {
        fun newInstance(): Fragment = PushNotificationSettingsFragment().apply {
            arguments = Bundle()
        }
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    /**
     * Does nothing when no coordinator is currently provided.
     */
    private fun dismissFragment() { navigationCoordinator?.closePushNotificationSettingsUI() }

    private val navigationCoordinator: NavigationCoordinator?
        get() = Provider.navigationCoordinator.value

    private val isCompactLayout: Boolean
        get() = resources.getBoolean(R.bool.is_compact_layout)

    private fun localizeViews(view: View) {
        view.findViewById<SwitchCompat>(R.id.push_notifications_ui_master_switch)
                .text = localeContext.getString(R.string.ui_enable_push_notifications)
    }

    private fun setupCloseButton(view: View) {
        view.findViewById<Button>(R.id.m_push_notification_settings_close_button)
                .setOnClickListener { dismissFragment() }
    }

    private fun updateViews(viewModel: PushNotificationSettingsInteractor.ViewModel) {
        // Returns silently when the view is gone or an expected child is missing. An update
        // arriving before onCreateView or after the view is destroyed is dropped.
        val rootView = view ?: return
        val masterSwitch = rootView.findViewById<SwitchCompat>(
                R.id.push_notifications_ui_master_switch) ?: return
        val topicsList = rootView.findViewById<RecyclerView>(
                R.id.push_notifications_ui_topics_list) ?: return
        masterSwitch.isChecked = viewModel.masterSwitchOn
        rootView.findViewById<TextView>(R.id.push_notifications_ui_topics_description).text =
                viewModel.topicsDescription

        val inflater = layoutInflater

        // A fresh adapter is installed on every update and captures this view model snapshot, so
        // the whole list rebinds instead of diffing rows.
        topicsList.adapter = object : RecyclerView.Adapter<ViewHolder>() {

            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
                val view = inflater.inflate(R.layout.m_push_notification_topic_setting,
                        parent, false)
                return ViewHolder(view)
            }

            override fun onBindViewHolder(holder: ViewHolder, position: Int) {
                val pushNotificationTopicSetting = holder.itemView
                val topicSwitch = pushNotificationTopicSetting.findViewById<SwitchCompat>(
                        R.id.push_notification_topic_switch) ?: return
                val topicDescription = pushNotificationTopicSetting.findViewById<TextView>(
                        R.id.push_notification_topic_description) ?: return
                val topic = viewModel.topics[position]
                topicSwitch.text = topic.name
                // Holders are recycled, so the previous topic's listener is removed first.
                // Otherwise setting isChecked below would call setTopicEnabled with the old
                // topic's id.
                topicSwitch.setOnCheckedChangeListener(null)
                topicSwitch.isEnabled = topic.enabled
                topicSwitch.isChecked = topic.checked
                topicDescription.text = topic.description
                // Attached only after the state is applied, so only user toggles reach the
                // interactor.
                topicSwitch.setOnCheckedChangeListener { _, isChecked ->
                    interactor.setTopicEnabled(topic.id, isChecked)
                }
            }

            override fun getItemCount(): Int { return viewModel.topics.size }
        }
    }

    //region Lifecycle

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // With no configuration the layout still inflates, but updateViews never runs and nothing
        // is bound.
        val pushNotificationConfig = pushNotificationConfigProvider.getPushNotificationConfig() ?: return
        interactor = PushNotificationSettingsInteractor(notificationsManager,
                PushNotificationSettings(userProfile, pushNotificationConfig),
                pushNotificationConfig).apply { addListener(this@PushNotificationSettingsFragment) }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.m_fragment_push_notification_settings_ui,
                container, false)
        // Returning null when either view is missing leaves the fragment without a UI.
        val topicsList = view.findViewById<RecyclerView>(R.id.push_notifications_ui_topics_list)
                ?: return null
        val darkBackground = view.findViewById<View>(
                R.id.m_push_notification_settings_ui_dark_background) ?: return null
        val context = context
        topicsList.layoutManager = object : LinearLayoutManager(context) {}
        view.findViewById<SwitchCompat>(R.id.push_notifications_ui_master_switch)
                .setOnCheckedChangeListener { _, isChecked ->
                    if (::interactor.isInitialized) interactor.setMasterSwitchEnabled(isChecked)
                }
        darkBackground.setOnClickListener { dismissFragment() }
        setupCloseButton(view)
        localizeViews(view)

        // Only in the compact layout, the root takes the activity's top and bottom insets as
        // padding and keeps its side padding. Collection runs in the view lifecycle scope, so it
        // stops when the view is destroyed.
        if (isCompactLayout) {
            insetsViewModel.insets.onEach { insets ->
                val root = view.findViewById<View>(R.id.m_push_notification_settings_ui_root)
                root.setPadding(
                        root.paddingLeft, insets.top, root.paddingRight, insets.bottom
                )
            }.launchIn(viewLifecycleOwner.lifecycleScope)
        }

        return view
    }

    override fun onStart() {
        super.onStart()
        // Binds the current state on each start, so a newly created view is filled without waiting
        // for an interactor push.
        if (::interactor.isInitialized) updateViews(interactor.viewModel())
    }

    //endregion

    //region PushNotificationSettingsInteractor.Listener

    override fun onViewModelUpdate(viewModel: PushNotificationSettingsInteractor.ViewModel) {
        updateViews(viewModel)
    }

    //endregion
}
