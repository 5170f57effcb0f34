/*
 * Carries the editorial picks source URL as a Parcelable so it can travel between Android
 * components. The URL is written as its string form and parsed back into a URL on read.
 */
package fi.selbenix.maggio.library.editorialpicks

import android.os.Parcel
import android.os.Parcelable
import java.net.URL

data class EditorialPicksConfiguration(val url: URL) : Parcelable {

    /**
     * Rebuilds the object from the single string that writeToParcel wrote, so the read and write
     * order must stay matched. The URL constructor throws if that string does not parse.
     */
    constructor(parcel: Parcel) : this(
        URL(parcel.readString())
    )

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(url.toString())
    }

    /**
     * Android finds a Parcelable's creator through a static field named CREATOR, and this named
     * companion object supplies it.
     */
    companion object CREATOR : Parcelable.Creator<EditorialPicksConfiguration> {
        override fun createFromParcel(parcel: Parcel): EditorialPicksConfiguration {
            return EditorialPicksConfiguration(parcel)
        }

        override fun newArray(size: Int): Array<EditorialPicksConfiguration?> {
            return arrayOfNulls(size)
        }
    }
}
