/*
 * Holds one printer's settings within a production area and parcels its five fields in declaration
 * order. equals, hashCode and toString are written out by hand over all five fields. A new field
 * must therefore be added to each of them and to both parcel methods.
 */
package pt.xd.xdmapi.entities

import android.os.Parcel
import android.os.Parcelable

data class ProductionAreaPrinter(
    val printerId: Int = 0,
    val printCopies: Int = 1,
    val completedLayout: String? = "",
    val completedPrinters: Int = 0,
    val completedPrintCopies: Int = 1
) : Parcelable {

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(printerId)
        parcel.writeInt(printCopies)
        // writeString accepts null, so a null layout comes back as null rather than as the default
        // empty string.
        parcel.writeString(completedLayout)
        parcel.writeInt(completedPrinters)
        parcel.writeInt(completedPrintCopies)
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // The is check accepts no subclasses in practice, since a data class cannot be extended.
        if (other !is ProductionAreaPrinter) return false

        if (printerId != other.printerId) return false
        if (printCopies != other.printCopies) return false
        if (completedLayout != other.completedLayout) return false
        if (completedPrinters != other.completedPrinters) return false
        if (completedPrintCopies != other.completedPrintCopies) return false

        return true
    }

    override fun hashCode(): Int {
        var result = printerId
        result = 31 * result + printCopies
        // A null layout contributes 0. Example with all defaults (0, 1, "", 0, 1): the steps give
        // 1, then 31, then 961, then 31 * 961 + 1 = 29792.
        result = 31 * result + (completedLayout?.hashCode() ?: 0)
        result = 31 * result + completedPrinters
        result = 31 * result + completedPrintCopies
        return result
    }

    override fun toString(): String {
        return "ProductionAreaPrinter(printerId=$printerId, printCopies=$printCopies, completedLayout=$completedLayout, completedPrinters=$completedPrinters, completedPrintCopies=$completedPrintCopies)"
    }

    companion object CREATOR : Parcelable.Creator<ProductionAreaPrinter> {
        override fun createFromParcel(parcel: Parcel): ProductionAreaPrinter {
            return ProductionAreaPrinter(
                parcel.readInt(),
                parcel.readInt(),
                parcel.readString(),
                parcel.readInt(),
                parcel.readInt()
            )
        }

        override fun newArray(size: Int): Array<ProductionAreaPrinter?> {
            return arrayOfNulls(size)
        }
    }
}
