/*
 * Holds the push notification settings decoded from JSON through Gson or kotlinx.serialization.
 */
package fi.selbenix.common.notifications

import com.google.gson.annotations.SerializedName
import fi.selbenix.common.UrlSerializer
import java.net.URL
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Snake_case keys give each renamed property both a Gson and a kotlinx name; java.net.URL has no
 * built-in kotlinx serializer, so UrlSerializer reads registration_url, and topicsTitle and
 * permissionRequest take null but have no defaults.
 */
@Serializable
data class PushNotificationsConfiguration(
    @SerializedName("push_app_id")
    @SerialName("push_app_id")
    val appId: String,
    @SerializedName("registration_url")
    @SerialName("registration_url")
    @Serializable(with = UrlSerializer::class)
    val registrationUrl: URL,
    @SerializedName("topics_description")
    @SerialName("topics_description")
    val topicsDescription: String,
    @SerializedName("topics_title")
    @SerialName("topics_title")
    val topicsTitle: String?,
    @SerializedName("topics")
    val topics: List<PushNotificationTopic>,
    @SerializedName("permission_request")
    @SerialName("permission_request")
    val permissionRequest: PushNotificationsPermissionRequest?
)
