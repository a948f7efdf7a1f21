/*
 * Kitchen item entity that Android can pass between components as a Parcelable. writeToParcel and
 * CREATOR.createFromParcel use one fixed field order. The optional composition list is encoded as
 * a presence flag, then a count, then each MobileKitchenItemComposition written by that class's
 * own parceling code. Equality and hashing rest on id alone, overriding the data class defaults.
 */
package pt.xd.xdmapi.entities

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.Keep

/**
 * Keep stops code shrinking from removing or renaming this class and its members.
 */
@Keep
data class MobileKitchenItem(
    var id: String? = null,
    var name: String? = null,
    var familyId: Int = 0,
    var type: Int = 0,
    var preparationMode: String? = null,
    var itemDatasheet: List<MobileKitchenItemComposition>? = null,
    var restrictedAvailability: Int = 0,
    var unavailableUntil: Long = 0L
) : Parcelable {

    override fun toString(): String {
        // Gives an empty string rather than the text null when the name is missing.
        return name ?: ""
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as MobileKitchenItem

        // Only id is compared, so two items with the same id but different names or availability
        // are equal, and two items whose ids are both null are equal too.
        if (id != other.id) return false

        return true
    }

    override fun hashCode(): Int {
        // Hashes id alone so that objects equal under equals share a hash code.
        return id?.hashCode() ?: 0
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(name)
        parcel.writeInt(familyId)
        parcel.writeInt(type)
        parcel.writeString(preparationMode)
        // A flag of 0 or 1 tells the reader whether a list follows, so null and an empty list stay
        // distinct after a round trip; for example, an empty list writes 1 then 0.
        if (itemDatasheet == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(itemDatasheet!!.size)
            for (composition in itemDatasheet!!) {
                composition.writeToParcel(parcel, flags)
            }
        }
        parcel.writeInt(restrictedAvailability)
        parcel.writeLong(unavailableUntil)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<MobileKitchenItem> {
            override fun createFromParcel(parcel: Parcel): MobileKitchenItem {
                val id = parcel.readString()
                val name = parcel.readString()
                val familyId = parcel.readInt()
                val type = parcel.readInt()
                val preparationMode = parcel.readString()
                // Reads must follow writeToParcel's order exactly; a change on one side must be
                // mirrored on the other, or later fields are read from the wrong positions.
                val hasIngredients = parcel.readInt() != 0

                val ingredientsList: List<MobileKitchenItemComposition>?
                if (!hasIngredients) {
                    ingredientsList = null
                } else {
                    val size = parcel.readInt()
                    val array = ArrayList<MobileKitchenItemComposition>(size)

                    for (i in 0 until size)
                        array.add(MobileKitchenItemComposition.CREATOR.createFromParcel(parcel))

                    ingredientsList = array
                }
                val restrictedAvailability = parcel.readInt()
                val unavailableUntil = parcel.readLong()

                return MobileKitchenItem(
                    id,
                    name,
                    familyId,
                    type,
                    preparationMode,
                    ingredientsList,
                    restrictedAvailability,
                    unavailableUntil
                )
            }

            override fun newArray(size: Int): Array<MobileKitchenItem?> {
                return arrayOfNulls(size)
            }
        }
    }
}
