/*
 * Describes one page of an edition and carries it across Android parcels through hand-written
 * serialization. The secondary constructor reads fields in exactly the order writeToParcel writes
 * them, and the CREATOR companion routes incoming parcels to that constructor. Adding, removing or
 * reordering a field therefore needs matching changes on both sides.
 */
package fi.selbenix.editions.reader.editions

import android.os.Parcel
import android.os.Parcelable
import androidx.compose.ui.unit.IntSize
import fi.selbenix.editions.reader.crosswords.CrosswordsPageModel
import java.util.UUID

data class Page(
    val id: UUID,
    val pageNumber: Int,
    val title: String?,
    val kicker: String?,
    val analyticsId: String,
    val size: IntSize,
    @Suppress("ConstructorParameterNaming") val originalSize: IntSize,
    val paths: EditionPageFilePaths,
    val noAdsAfter: Boolean,
    val crosswordsModel: CrosswordsPageModel?,
    val links: List<EditionsLink>?,
) : Parcelable {

    @Suppress("UNCHECKED_CAST")
    constructor(parcel: Parcel) : this(
        UUID.fromString(parcel.readString()!!),
        parcel.readInt(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString()!!,
        IntSize(parcel.readInt(), parcel.readInt()),
        IntSize(parcel.readInt(), parcel.readInt()),
        parcel.readParcelable<EditionPageFilePaths>(EditionPageFilePaths::class.java.classLoader)!!,
        parcel.readInt() != 0,
        parcel.readParcelable(CrosswordsPageModel::class.java.classLoader),
        // The links creator is looked up reflectively from the class's CREATOR field
        parcel.createTypedArray(
            EditionsLink::class.java.getDeclaredField("CREATOR").get(null) as? Parcelable.Creator<EditionsLink>
                ?: throw IllegalArgumentException(
                    "Could not access CREATOR field in class " + EditionsLink::class.simpleName
                )
        )?.toList(),
    )

    override fun describeContents(): Int = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id.toString())
        parcel.writeInt(pageNumber)
        parcel.writeString(title)
        parcel.writeString(kicker)
        parcel.writeString(analyticsId)
        // Each size is written width first, then height, which matches the IntSize(readInt,
        // readInt) argument order on the reading side.
        parcel.writeInt(size.width)
        parcel.writeInt(size.height)
        parcel.writeInt(originalSize.width)
        parcel.writeInt(originalSize.height)
        parcel.writeParcelable(paths, flags)
        // The Boolean travels as 1 or 0, and the reader treats any nonzero value as true.
        parcel.writeInt(if (noAdsAfter) 1 else 0)
        parcel.writeParcelable(crosswordsModel, flags)
        // A null list is written as a null array, which reads back as null rather than as an empty
        // list.
        parcel.writeTypedArray(links?.toTypedArray(), flags)
    }

    companion object CREATOR : Parcelable.Creator<Page> {
        override fun createFromParcel(parcel: Parcel): Page = Page(parcel)

        override fun newArray(size: Int): Array<Page?> = arrayOfNulls(size)
    }
}
