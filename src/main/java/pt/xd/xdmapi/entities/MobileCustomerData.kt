/*
 * Holds a customer's billing contact details and makes them a Parcelable so they can pass between
 * Android components. writeToParcel writes the seven strings and then the flag, and CREATOR reads
 * them back in that same order. A new field must be added at the same position on both sides, or
 * every later value is read into the wrong property.
 */
package pt.xd.xdmapi.entities

import android.os.Parcel
import android.os.Parcelable

data class MobileCustomerData(
	var vatNumber: String? = null,
	var name: String? = null,
	var address: String? = null,
	var zipCode: String? = null,
	var city: String? = null,
	var phone: String? = null,
	var email: String? = null,
	var sendBillByEmail: Boolean = false
): Parcelable {
	override fun describeContents(): Int = 0

	override fun writeToParcel(parcel: Parcel, flags: Int) {
		parcel.writeString(vatNumber)
		parcel.writeString(name)
		parcel.writeString(address)
		parcel.writeString(zipCode)
		parcel.writeString(city)
		parcel.writeString(phone)
		parcel.writeString(email)
		// Parcel has no Boolean write here, so the flag travels as an Int: true writes 1, and
		// reading treats any non-zero value as true.
		parcel.writeInt(if (sendBillByEmail) 1 else 0)
	}

	companion object CREATOR: Parcelable.Creator<MobileCustomerData> {
		override fun createFromParcel(parcel: Parcel): MobileCustomerData {
			return MobileCustomerData(
				vatNumber = parcel.readString(),
				name = parcel.readString(),
				address = parcel.readString(),
				zipCode = parcel.readString(),
				city = parcel.readString(),
				phone = parcel.readString(),
				email = parcel.readString(),
				sendBillByEmail = parcel.readInt() != 0
			)
		}

		override fun newArray(size: Int): Array<MobileCustomerData?> = arrayOfNulls(size)
	}
}
