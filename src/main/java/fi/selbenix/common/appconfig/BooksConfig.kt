/*
 * Describes the app configuration that kotlinx.serialization decodes from a snake_case JSON
 * document into one immutable value implementing SdkConfig. Each SerialName maps one JSON key to a
 * property. URL fields are converted by the project's URL serializers: the non-null one for
 * bookPrefixUrl and the optional one for every nullable URL. Nested objects such as the alert,
 * push-notification and analytics settings decode through their own serializable types. Two
 * computed properties read private fields, so callers see a defaulted flag and a single readiness
 * check instead of the raw values.
 */
package fi.selbenix.common.appconfig

import fi.selbenix.common.OptionalUrlSerializer
import fi.selbenix.common.UrlSerializer
import fi.selbenix.common.analytics.http.HttpAnalyticsConfiguration
import fi.selbenix.common.notifications.PushNotificationsConfiguration
import java.net.URL
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * No constructor parameter has a default value, so under default Json settings every key must
 * appear in the input, and only the nullable ones may carry null; appContentCompositions and
 * bookPrefixUrl must be present and non-null or decoding fails. sendAudioBillingEvents turns a
 * null flag into false, so a null and an explicit false behave the same.
 * hasRequiredEditionsProperties checks only for non-null values. An empty editions_orgs list or an
 * empty template string still yields true, so callers that need real content must check it
 * themselves.
 */
@Serializable
public data class BooksConfig(
    @SerialName("richie_app_id") override val richieAppId: String?,
    @SerialName("app_content_compositions") val appContentCompositions: List<String>,
    @SerialName("book_prefix_url") @Serializable(with = UrlSerializer::class) val bookPrefixUrl: URL,
    @SerialName("book_access_prefix_url") @Serializable(with = OptionalUrlSerializer::class) val bookAccessPrefixUrl: URL?,
    @SerialName("album_prefix_url") @Serializable(with = OptionalUrlSerializer::class) val albumPrefixUrl: URL?,
    @SerialName("album_access_prefix_url") @Serializable(with = OptionalUrlSerializer::class) val albumAccessPrefixUrl: URL?,
    @SerialName("playlist_prefix_url") @Serializable(with = OptionalUrlSerializer::class) val playlistPrefixUrl: URL?,
    @SerialName("podcast_prefix_url") @Serializable(with = OptionalUrlSerializer::class) val podcastPrefixUrl: URL?,
    @SerialName("alert") val alert: AlertDescription?,
    @SerialName("ratings_prefix_url") @Serializable(with = OptionalUrlSerializer::class) val ratingsPrefixUrl: URL?,
    @SerialName("reading_list_sync_url") @Serializable(with = OptionalUrlSerializer::class) val readingListSyncUrl: URL?,
    @SerialName("reading_position_sync_url") @Serializable(with = OptionalUrlSerializer::class) val readingPositionSyncUrl: URL?,
    @SerialName("read_books_list_sync_url") @Serializable(with = OptionalUrlSerializer::class) val readBooksListSyncUrl: URL?,
    @SerialName("customer_recommendations_url") @Serializable(with = OptionalUrlSerializer::class) val customerRecommendationUrl: URL?,
    @SerialName("product_recommendations_url") @Serializable(with = OptionalUrlSerializer::class) val productRecommendationUrl: URL?,
    @SerialName("playlists_sync_url") @Serializable(with = OptionalUrlSerializer::class) val playlistsSyncUrl: URL?,
    @SerialName("track_metadata_url") @Serializable(with = OptionalUrlSerializer::class) val trackMetadataUrl: URL?,
    @SerialName("composition_prefix_url") @Serializable(with = OptionalUrlSerializer::class) val compositionPrefixUrl: URL?,
    @SerialName("push_notifications_configuration") val pushNotificationConfig: PushNotificationsConfiguration?,
    @SerialName("entitlements_worker_url") @Serializable(with = OptionalUrlSerializer::class) val entitlementsWorkerUrl: URL?,
    @SerialName("privacy_policy_url") @Serializable(with = OptionalUrlSerializer::class) val privacyPolicyUrl: URL?,
    @SerialName("feedback_url") @Serializable(with = OptionalUrlSerializer::class) val feedbackUrl: URL?,
    @SerialName("web_forgot_password_url") @Serializable(with = OptionalUrlSerializer::class) val forgotPasswordUrl: URL?,
    @SerialName("manage_account_url") @Serializable(with = OptionalUrlSerializer::class) val manageAccountUrl: URL?,
    @SerialName("faq_url") @Serializable(with = OptionalUrlSerializer::class) val faqUrl: URL?,
    @SerialName("emailverify_prefix_url") @Serializable(with = OptionalUrlSerializer::class) val emailverifyPrefixUrl: URL?,
    @SerialName("access_token_verify_url") @Serializable(with = OptionalUrlSerializer::class) val accessTokenVerifyUrl: URL?,
    @SerialName("contact_url") @Serializable(with = OptionalUrlSerializer::class) val contactUrl: URL?,
    @SerialName("analytics_configuration") val analyticsConfig: HttpAnalyticsConfiguration?,
    @SerialName("remote_reporting") val remoteReporting: Collection<RemoteReporting>?,
    @SerialName("editions_issue_list_url_template") private val editionsIssueListUrlTemplate: String?,
    @SerialName("editions_orgs") private val editionsOrgs: List<String>?,

    // Private so that external code is forced to access it via the getter below
    @SerialName("send_audio_billing_events") private val _sendAudioBillingEvents: Boolean?,

) : SdkConfig {
    // Missing value means false
    val sendAudioBillingEvents: Boolean get() = _sendAudioBillingEvents ?: false

    /** Has properties necessary for the Editions feature */
    val hasRequiredEditionsProperties: Boolean
        get() =
            editionsIssueListUrlTemplate != null &&
                editionsOrgs != null
}
