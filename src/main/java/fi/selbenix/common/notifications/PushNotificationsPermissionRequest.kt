package fi.selbenix.common.notifications

import com.google.gson.annotations.SerializedName
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** The text shown before the system asks for the notification permission. */
@Serializable
data class PushNotificationsPermissionRequest(
    @SerializedName("title")
    @SerialName("title")
    val title: String? = null,
    @SerializedName("description")
    @SerialName("description")
    val description: String? = null,
)
