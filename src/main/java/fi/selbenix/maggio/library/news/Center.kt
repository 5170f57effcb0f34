/*
 * A parcelable pair of doubles, read by Gson from the JSON keys x and y.
 */
package fi.selbenix.maggio.library.news

import android.os.Parcelable

import com.google.gson.annotations.SerializedName

import kotlinx.parcelize.Parcelize

@Parcelize
data class Center(
    @SerializedName("x") val x: Double,
    @SerializedName("y") val y: Double
) : Parcelable
