/*
 * Holds edition settings decoded from JSON by kotlinx.serialization, where each property's JSON
 * key is set by its @SerialName and a whole object can be passed wherever an SdkConfig is
 * expected.
 */
package fi.selbenix.common.appconfig

import fi.selbenix.common.OptionalUrlSerializer
import fi.selbenix.common.UrlSerializer
import fi.selbenix.common.analytics.http.HttpAnalyticsConfiguration
import java.net.URL
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * No property has a default, so with default Json settings every key must be present, even as
 * null. Only editionsIssueMetadataUrl is non-null, converted by UrlSerializer.
 * editionsIssueListUrl is nullable through OptionalUrlSerializer, and richieAppId overrides an
 * SdkConfig member.
 */
@Serializable
public data class EditionsConfig(
  @SerialName("epaper_ad_placement_mode")
  public val epaperAdPlacementMode: String?,

  @SerialName("richie_app_id")
  override val richieAppId: String?,

  @SerialName("key")
  public val key: String?,

  @SerialName("iv")
  public val iv: String?,

  @SerialName("editions_issue_metadata_url")
  @Serializable(UrlSerializer::class)
  public val editionsIssueMetadataUrl: URL,

  @SerialName("editions_issue_list_url")
  @Serializable(OptionalUrlSerializer::class)
  public val editionsIssueListUrl: URL?,

  @SerialName("editions_issue_list_url_template")
  public val editionsIssueListUrlTemplate: String?,

  @SerialName("editions_orgs")
  public val editionsOrgs: List<String>?,

  @SerialName("editions_enable_crosswords")
  public val enableCrosswords: Boolean?,

  @SerialName("analytics_include_pageview_duration")
  public val analyticsIncludePageviewDuration: Boolean?,

  @SerialName("editions_analytics_configuration")
  public val analyticsConfig: HttpAnalyticsConfiguration?,

  @SerialName("enable_editions_reader")
  public val enableEditionsReader: Boolean?,

  @SerialName("crosswords_interactive_reminders_limit")
  public val crosswordsInteractiveRemindersLimit: Int?,
) : SdkConfig
