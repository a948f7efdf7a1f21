/*
 * Carries one online order confirmation through Android parcels. writeToParcel writes the fields
 * in a fixed order, and createFromParcel must read them back in that same order. The details list
 * is written as a count followed by each detail's own parcel form, and approved is written as an
 * int. Any change to the order on one side must be made on the other side too.
 */
package pt.xd.xdmapi.entities

import android.os.Parcel
import android.os.Parcelable
import java.text.SimpleDateFormat
import java.util.Locale

data class OnlineOrderConfirmationInfo(
    var id: String? = null,
    var deliveryExtenderId: String? = null,
    var orderDateUnix: Long = 0,
    var boardId: Int = 0,
    var details: ArrayList<OnlineOrderConfirmationInfoDetail> = arrayListOf(),
    var approved: Boolean = false,
    var referenceId: String? = null
) : Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(deliveryExtenderId)
        parcel.writeLong(orderDateUnix)
        parcel.writeInt(boardId)
        // The count goes ahead of the items so the reader knows how many details to rebuild. An
        // empty list writes only 0.
        parcel.writeInt(details.size)
        details.forEach { it.writeToParcel(parcel, flags) }
        parcel.writeInt(if (approved) 1 else 0)
        parcel.writeString(referenceId)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * The stored number is formatted as milliseconds since the epoch, using the device's default
     * locale and time zone. A new formatter is built on each read.
     */
    val timeString: String get() = SimpleDateFormat("HH:mm dd-MM-yyyy", Locale.getDefault()).format(orderDateUnix)

    companion object CREATOR : Parcelable.Creator<OnlineOrderConfirmationInfo> {
        override fun createFromParcel(parcel: Parcel): OnlineOrderConfirmationInfo {
            return OnlineOrderConfirmationInfo(
                parcel.readString(),
                parcel.readString(),
                parcel.readLong(),
                parcel.readInt(),
                arrayListOf<OnlineOrderConfirmationInfoDetail>().apply {
                    // The range end is read once, which consumes the count written just before the
                    // details.
                    for (i in 0 until parcel.readInt()) {
                        add(OnlineOrderConfirmationInfoDetail.CREATOR.createFromParcel(parcel))
                    }
                },
                parcel.readInt() != 0,
                parcel.readString(),
            )
        }

        override fun newArray(size: Int): Array<OnlineOrderConfirmationInfo?> {
            return arrayOfNulls(size)
        }
    }
}
