/*
 * Links an employee to a production area and parcels the three fields in declaration order.
 * Equality uses both ids but not the name, so the same employee in two areas gives two distinct
 * values.
 */
package pt.xd.xdmapi.entities

import android.os.Parcel
import android.os.Parcelable

data class ProductionAreaEmployee(
    val employeeId: Int,
    val employeeName: String,
    val productionAreaId: Int
) : Parcelable {

    /**
     * Only the employee name is returned.
     */
    override fun toString(): String {
        return employeeName
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as ProductionAreaEmployee

        if (employeeId != other.employeeId) return false
        // The name is left out, so records that differ only in spelling of the name are equal.
        return productionAreaId == other.productionAreaId
    }

    override fun hashCode(): Int {
        var result = employeeId
        // Example: employeeId 2 and productionAreaId 5 give 31 * 2 + 5 = 67.
        result = 31 * result + productionAreaId
        return result
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(employeeId)
        parcel.writeString(employeeName)
        parcel.writeInt(productionAreaId)
    }

    companion object CREATOR : Parcelable.Creator<ProductionAreaEmployee> {
        override fun createFromParcel(parcel: Parcel): ProductionAreaEmployee {
            return ProductionAreaEmployee(
                parcel.readInt(),
                parcel.readString()!!,
                parcel.readInt()
            )
        }

        override fun newArray(size: Int): Array<ProductionAreaEmployee?> {
            return arrayOfNulls(size)
        }
    }
}
