/*
 * Dialog texts for the review prompt, parsed by Gson. The manager uses title after replacing
 * {{appname}}, message as the body, and yesText and noText as buttons.
 */
package fi.selbenix.maggio.library.reviews

import com.google.gson.annotations.SerializedName

data class ReviewPromptTextConfig(@SerializedName("title")
                                  val title: String,
                                  @SerializedName("message")
                                  val message: String,
                                  @SerializedName("yes_text")
                                  val yesText: String,
                                  @SerializedName("no_text")
                                  val noText: String)
