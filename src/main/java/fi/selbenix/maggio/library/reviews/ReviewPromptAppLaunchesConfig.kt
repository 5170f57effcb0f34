/*
 * Launch-count rule for the review prompt, parsed by Gson: times recorded launches checked against
 * a window of periodDays days.
 */
package fi.selbenix.maggio.library.reviews

import com.google.gson.annotations.SerializedName

data class ReviewPromptAppLaunchesConfig(@SerializedName("times")
                                         val times: Int,
                                         @SerializedName("period_days")
                                         val periodDays: Int)
