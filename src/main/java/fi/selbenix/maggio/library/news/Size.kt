package fi.selbenix.maggio.library.news

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

import fi.selbenix.common.IntSize

/**
 * Gson maps the JSON keys "w" and "h" to width and height.
 */
data class Size(
    @SerializedName("w") val width: Int,
    @SerializedName("h") val height: Int
) : Parcelable {
    fun toIntSize(): IntSize {
        return IntSize(width = width, height = height)
    }

    /**
     * Describe the kinds of special objects contained in this Parcelable's
     * marshaled representation.
     *
     * @return a bitmask indicating the set of special object types marshaled
     * by this Parcelable object instance.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * Flatten this object in to a Parcel.
     *
     * @param dest The Parcel in which the object should be written.
     * @param flags Additional flags about how the object should be written.
     * May be 0 or [Parcelable.PARCELABLE_WRITE_RETURN_VALUE].
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        // Write order must match createFromParcel: width first, then height.
        dest.writeInt(width)
        dest.writeInt(height)
    }

    companion object {
        /**
         * Exposed as a static field, which is how Android looks up a Parcelable's creator.
         */
        @JvmField
        val CREATOR = object : Parcelable.Creator<Size> {
            override fun createFromParcel(source: Parcel): Size {
                // Kotlin evaluates arguments left to right, so the first readInt is width,
                // matching writeToParcel.
                return Size(source.readInt(), source.readInt())
            }

            override fun newArray(size: Int) = arrayOfNulls<Size>(size)
        }
    }
}
