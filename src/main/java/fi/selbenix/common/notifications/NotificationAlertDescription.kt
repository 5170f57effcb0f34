package fi.selbenix.common.notifications

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/** A received push notification: its title and text and the data that came with it. */
@Parcelize
data class NotificationAlertDescription(
    val title: String?,
    val body: String?,
    val data: Map<String, String>,
) : Parcelable
