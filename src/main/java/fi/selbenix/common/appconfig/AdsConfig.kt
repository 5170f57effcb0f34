/*
 * Ads settings decoded from config, where the "richie_app_id" key fills the nullable app id.
 */
package fi.selbenix.common.appconfig

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AdsConfig(
    @SerialName("richie_app_id") override val richieAppId: String?,
) : SdkConfig
