/*
 * A single ingredient line of a kitchen item's datasheet, made parcelable so it can travel inside
 * MobileKitchenItem's parcel. Equality and hashing cover all five fields. writeToParcel and
 * CREATOR write and read those fields in the same order.
 */
package pt.xd.xdmapi.entities

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.Keep

@Keep
data class MobileKitchenItemComposition(
    var itemKeyId: String? = null,
    var compositionKeyId: String? = null,
    var description: String? = "",
    var quantity: Double = 0.0,
    var unitOfSaleShortName: String? = ""
) : Parcelable {


    override fun describeContents(): Int {
        return 0
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is MobileKitchenItemComposition) return false

        if (itemKeyId != other.itemKeyId) return false
        if (compositionKeyId != other.compositionKeyId) return false
        if (description != other.description) return false
        // compareTo rather than == keeps equals consistent with Double.hashCode: NaN equals NaN,
        // while 0.0 and -0.0 are not equal.
        if (quantity.compareTo(other.quantity) != 0) return false
        if (unitOfSaleShortName != other.unitOfSaleShortName) return false

        return true
    }

    override fun hashCode(): Int {
        // Combines the same fields that equals compares, each step multiplying by 31, with null
        // fields contributing 0.
        var result = itemKeyId?.hashCode() ?: 0
        result = 31 * result + (compositionKeyId?.hashCode() ?: 0)
        result = 31 * result + (description?.hashCode() ?: 0)
        result = 31 * result + quantity.hashCode()
        result = 31 * result + (unitOfSaleShortName?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "MobileKitchenItemComposition(itemKeyId=$itemKeyId, compositionKeyId=$compositionKeyId, description=$description, quantity=$quantity, unitOfSaleShortName=$unitOfSaleShortName)"
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(itemKeyId)
        parcel.writeString(compositionKeyId)
        parcel.writeString(description)
        parcel.writeDouble(quantity)
        parcel.writeString(unitOfSaleShortName)
    }

    companion object {

        @JvmField
        val CREATOR = object : Parcelable.Creator<MobileKitchenItemComposition> {

            // Arguments are read in writeToParcel's order: the two keys, the description, the
            // quantity, then the unit. A null description that was written reads back as null, not
            // as the "" default.
            override fun createFromParcel(parcel: Parcel): MobileKitchenItemComposition {
                return MobileKitchenItemComposition(
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readDouble(),
                    parcel.readString()
                )
            }

            // Builds the typed array the Parcelable.Creator contract asks for; every slot starts
            // as null.
            override fun newArray(size: Int): Array<MobileKitchenItemComposition?> {
                return arrayOfNulls(size)
            }
        }
    }
}
