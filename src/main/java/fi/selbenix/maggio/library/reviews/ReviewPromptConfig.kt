/*
 * Top-level review prompt settings, parsed by Gson from snake_case keys, with the launch rule and
 * the dialog texts nested inside. ReviewPromptManager reads every field to decide when to show the
 * prompt and what it says.
 */
package fi.selbenix.maggio.library.reviews

import com.google.gson.annotations.SerializedName

data class ReviewPromptConfig(@SerializedName("minimum_days_between_prompts")
                              val minimumDaysBetweenPrompts: Int,
                              @SerializedName("editions_issues_read")
                              val editionsIssuesRead: Int,
                              @SerializedName("app_launches")
                              val appLaunches: ReviewPromptAppLaunchesConfig,
                              @SerializedName("text_config")
                              val textConfig: ReviewPromptTextConfig)
