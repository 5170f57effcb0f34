package fi.selbenix.common.appconfig

/** The part every SDK's view of the app configuration shares. */
interface SdkConfig {
    val richieAppId: String?
}
