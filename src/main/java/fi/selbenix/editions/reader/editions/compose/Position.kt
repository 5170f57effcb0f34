/*
 * Wraps a model item's UUID as a Parcelable so a position can go into a Bundle. It writes the UUID
 * with writeSerializable and reads it back in the same order.
 */
package fi.selbenix.editions.reader.editions.compose

import android.os.Parcel
import android.os.Parcelable
import java.util.UUID

data class Position(val modelItemId: UUID) : Parcelable {

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeSerializable(modelItemId)
    }

    companion object CREATOR : Parcelable.Creator<Position> {

        override fun createFromParcel(parcel: Parcel): Position {
            // The cast throws if the parcel doesn't hold a UUID at this point.
            val modelItemId = parcel.readSerializable() as UUID
            return Position(modelItemId)
        }

        override fun newArray(size: Int): Array<Position?> = arrayOfNulls(size)
    }
}
