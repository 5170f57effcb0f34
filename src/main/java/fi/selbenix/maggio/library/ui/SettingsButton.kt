/*
 * Models each button on a settings screen as one immutable data class under a sealed interface,
 * with every variant carrying the same four shared properties. Because the interface is sealed, a
 * `when` used as an expression over SettingsButton can be exhaustive, so adding a variant makes
 * every such `when` fail to compile until it handles the new case. Data classes give value
 * equality and `copy`, so a button's enabled or loading state can be changed by copying it rather
 * than by mutating it.
 */
package fi.selbenix.maggio.library.ui

sealed interface SettingsButton : SettingsButtonItem {
    val title: String
    /**
     * Nullable at the interface level even though every variant except AppVersion requires a
     * non-null ButtonUiConfig, so code reading through the interface still has to handle null.
     */
    val uiConfig: ButtonUiConfig?
    val isEnabled: Boolean
    /** Whether the button shows a spinner while its action runs. */
    val showLoadingIndicator: Boolean

    /**
     * Variants like this one carry no data beyond the shared properties, so the class itself is
     * what tells them apart, and two variants with identical field values are still unequal under
     * data-class equality.
     */
    data class SignIn(override val title: String, override val uiConfig: ButtonUiConfig, override val isEnabled: Boolean = true, override val showLoadingIndicator: Boolean = false) :
        SettingsButton
    data class SignOut(override val title: String, override val uiConfig: ButtonUiConfig, override val isEnabled: Boolean = true, override val showLoadingIndicator: Boolean = false) :
        SettingsButton
    data class Register(override val title: String, override val uiConfig: ButtonUiConfig, override val isEnabled: Boolean = true, override val showLoadingIndicator: Boolean = false) :
        SettingsButton
    data class RestorePurchases(
        override val title: String,
        override val uiConfig: ButtonUiConfig,
        override val isEnabled: Boolean = true, override val showLoadingIndicator: Boolean = false,
    ) :
        SettingsButton
    /**
     * `asset` comes after the defaulted `isEnabled`, so a positional call must also pass
     * `isEnabled`, while named arguments can skip it.
     */
    data class Asset(
        override val title: String,
        override val uiConfig: ButtonUiConfig,
        override val isEnabled: Boolean = true,
        val asset: String, override val showLoadingIndicator: Boolean = false,
    ) : SettingsButton
    /**
     * As in Asset, `url` follows a defaulted parameter, so callers need named arguments to leave
     * `isEnabled` at its default.
     */
    data class ExternalUrl(
        override val title: String,
        override val uiConfig: ButtonUiConfig,
        override val isEnabled: Boolean = true,
        val url: String, override val showLoadingIndicator: Boolean = false,
    ) : SettingsButton
    data class DisplaySettings(override val title: String, override val uiConfig: ButtonUiConfig, override val isEnabled: Boolean = true, override val showLoadingIndicator: Boolean = false) :
        SettingsButton
    data class ManagePushNotifications(
        override val title: String,
        override val uiConfig: ButtonUiConfig,
        override val isEnabled: Boolean = true, override val showLoadingIndicator: Boolean = false,
    ) :
        SettingsButton
    /**
     * AppVersion is the only variant whose parameters all have defaults, so `AppVersion()` is
     * valid and leaves `uiConfig` null.
     */
    data class AppVersion(override val title: String = "", override val uiConfig: ButtonUiConfig? = null, override val isEnabled: Boolean = true, override val showLoadingIndicator: Boolean = false) :
        SettingsButton
    /**
     * Unlike Asset and ExternalUrl, `urlTemplate` comes before the defaulted parameters, so it can
     * be passed positionally.
     */
    data class DeleteAccount(
        override val title: String,
        override val uiConfig: ButtonUiConfig,
        val urlTemplate: String,
        override val isEnabled: Boolean = true, override val showLoadingIndicator: Boolean = false,
    ) : SettingsButton
    data class DeleteNewsCache(override val title: String, override val uiConfig: ButtonUiConfig, override val isEnabled: Boolean = true, override val showLoadingIndicator: Boolean = false) :
        SettingsButton
    data class StartOfflineNewsDownload(override val title: String, override val uiConfig: ButtonUiConfig, override val isEnabled: Boolean = true, override val showLoadingIndicator: Boolean = false) :
        SettingsButton
    data class CancelNewsDownload(override val title: String, override val uiConfig: ButtonUiConfig, override val isEnabled: Boolean = true, override val showLoadingIndicator: Boolean = false) :
        SettingsButton
    data class SendDebugInfo(
        override val title: String,
        override val uiConfig: ButtonUiConfig,
        override val isEnabled: Boolean = true, override val showLoadingIndicator: Boolean = false,
    ) :
        SettingsButton
    data class ShowDebugInfo(
        override val title: String,
        override val uiConfig: ButtonUiConfig,
        override val isEnabled: Boolean = true, override val showLoadingIndicator: Boolean = false,
    ) :
        SettingsButton
    data class ManagePrivacyPolicyConsent(
        override val title: String,
        override val uiConfig: ButtonUiConfig,
        override val isEnabled: Boolean = true, override val showLoadingIndicator: Boolean = false,
    ) :
        SettingsButton
    data class OpenDevelopmentScreen(
        override val title: String,
        override val uiConfig: ButtonUiConfig,
        override val isEnabled: Boolean = true, override val showLoadingIndicator: Boolean = false,
    ) :
        SettingsButton
}
