/*
 * Carries an article image's blur hash, center point and size, read from JSON through the Gson
 * names and passed between Android components as a Parcelable. writeToParcel and CREATOR must
 * handle the fields in the same order.
 */
package fi.selbenix.maggio.library.news

import kotlinx.parcelize.parcelableCreator
import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

data class ArticleImageMetadata(
    @SerializedName("blurHash") val blurHash: String,
    @SerializedName("centerPoint") val center: Center,
    @SerializedName("imageSize") val size: Size,
) : Parcelable {

    override fun describeContents() = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(blurHash)
        center.writeToParcel(parcel, flags)
        size.writeToParcel(parcel, flags)
    }

    companion object CREATOR : Parcelable.Creator<ArticleImageMetadata> {
        /**
         * Reads the fields in write order: string, then Center, then Size. A null blur hash makes
         * the !! throw.
         */
        override fun createFromParcel(parcel: Parcel) =
            ArticleImageMetadata(
                parcel.readString()!!,
                parcelableCreator<Center>().createFromParcel(parcel),
                Size.CREATOR.createFromParcel(parcel)
            )

        override fun newArray(size: Int): Array<ArticleImageMetadata?> {
            return arrayOfNulls(size)
        }
    }

}
