/*
 * Makes the detail Parcelable with no fields: writeToParcel writes nothing and createFromParcel
 * reads nothing, so both sides move the parcel by zero bytes and a parent parcel's later fields
 * stay aligned.
 */
package pt.xd.xdmapi.entities

import android.os.Parcel
import android.os.Parcelable

/**
 * One detail of an OnlineOrderConfirmationInfo, written inline in its parcel.
 */
class OnlineOrderConfirmationInfoDetail : Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {}

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<OnlineOrderConfirmationInfoDetail> {
        override fun createFromParcel(parcel: Parcel): OnlineOrderConfirmationInfoDetail {
            // Nothing is read, so each detail comes back as a new default instance.
            return OnlineOrderConfirmationInfoDetail()
        }

        override fun newArray(size: Int): Array<OnlineOrderConfirmationInfoDetail?> {
            return arrayOfNulls(size)
        }
    }
}
