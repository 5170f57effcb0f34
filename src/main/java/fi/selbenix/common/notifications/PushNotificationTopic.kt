/*
 * Models one push notification topic decoded from JSON through Gson or kotlinx.serialization,
 * exposing auto-enable as a non-null flag.
 */
package fi.selbenix.common.notifications

import com.google.gson.annotations.SerializedName
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PushNotificationTopic(
    @SerializedName("id")
    val id: String,
    @SerializedName("auto_enable")
    @SerialName("auto_enable")
    private val _autoEnable: Boolean? = false,
    @SerializedName("name")
    val name: String? = null,
    @SerializedName("description")
    val description: String? = null
) {

    /**
     * An explicit JSON null leaves the backing field null, and this getter turns that into false.
     */
    val autoEnable: Boolean
        get() = _autoEnable ?: false

}
