/*
 * Describes a feed merge: a function asset name, an optional timeout and a list of URLs. Gson
 * fills these by their SerializedName keys, and the object can also travel in a Parcel. The parcel
 * layout is the asset string, a timeout presence flag followed by the value only when present, the
 * URL count, and then each URL serialized. The writer and the reader must keep this sequence
 * identical.
 */
package fi.selbenix.maggio.library.news.configuration

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import java.net.URL

data class NewsFeedMergeConfiguration(@SerializedName("function_asset") val functionAsset: String,
                                      @SerializedName("timeout") val _timeout: Int?,
                                      @SerializedName("urls") val urls: List<URL>) : Parcelable {
    /**
     * Falls back to 5 when the JSON or parcel carried no timeout. _timeout itself stays null, so
     * the default is never written out.
     */
    val timeout: Int
        get() = _timeout ?: 5

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(functionAsset)
        val timeout = _timeout
        // Presence flag, followed by the value only when present
        if (timeout == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            dest.writeInt(timeout)
        }
        // The count comes first so the reader knows how many URL entries follow and can presize
        // its list. For two URLs the parcel holds 2 and then two serialized URLs.
        dest.writeInt(urls.size)
        for (url in urls) {
            dest.writeSerializable(url)
        }
    }

    class Creator : Parcelable.Creator<NewsFeedMergeConfiguration> {
        override fun createFromParcel(`in`: Parcel): NewsFeedMergeConfiguration {
            val functionAsset = `in`.readString()!!
            // A flag of 0 yields null without consuming another int. The parcel sequence 1, 30
            // yields 30.
            val timeout = if (`in`.readInt() == 0) null else `in`.readInt()
            val size = `in`.readInt()
            val urls = ArrayList<URL>(size)
            for (i in 0 until size) {
                // A non-URL entry here fails the cast with ClassCastException.
                urls.add(`in`.readSerializable() as URL)
            }
            return NewsFeedMergeConfiguration(functionAsset, timeout, urls)
        }

        override fun newArray(size: Int): Array<NewsFeedMergeConfiguration?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<NewsFeedMergeConfiguration> = Creator()
    }
}
