/*
 * Describes a production area and carries it through Android parcels. Identity rests on id alone,
 * because equals and hashCode ignore the name and the lists. Two areas with the same id but
 * different stages therefore compare equal and collide in sets and maps. Each nullable list is
 * written as a 0/1 presence flag, then a size, then its items, which keeps null apart from an
 * empty list. createFromParcel reads that same sequence back.
 */
package pt.xd.xdmapi.entities

import android.os.Parcel
import android.os.Parcelable
import kotlinx.parcelize.parcelableCreator

data class ProductionArea(
    val id: Int,
    val name: String,
    val completesOrderItem: Boolean = true,
    val stages: List<ProductionAreaStage>? = null,
    val assignedEmployees: List<Int>? = null,
    val printersConfiguration: List<ProductionAreaPrinter>? = null
) : Parcelable {

    /**
     * Only the name is returned, so anything that prints an area shows its name alone.
     */
    override fun toString(): String {
        return name
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as ProductionArea

        if (id != other.id) return false

        return true
    }

    /**
     * Returning id keeps hashCode consistent with the id-only equals.
     */
    override fun hashCode(): Int {
        return id
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(id)
        parcel.writeString(name)
        parcel.writeInt(if (completesOrderItem) 1 else 0)
        // Example: stages holding two items writes 1, then 2, then both stages. A null list writes
        // only 0, with no size after it.
        if (stages == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(stages.size)
            stages.forEach { it.writeToParcel(parcel, flags) }
        }
        if (assignedEmployees == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(assignedEmployees.size)
            assignedEmployees.forEach { parcel.writeInt(it) }
        }
        if (printersConfiguration == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(printersConfiguration.size)
            printersConfiguration.forEach { it.writeToParcel(parcel, flags) }
        }
    }

    companion object CREATOR : Parcelable.Creator<ProductionArea> {
        override fun createFromParcel(parcel: Parcel): ProductionArea {
            return ProductionArea(
                parcel.readInt(),
                parcel.readString()!!,
                parcel.readInt() != 0,
                if (parcel.readInt() == 0) null else ArrayList<ProductionAreaStage>().apply {
                    for (i in 0 until parcel.readInt()) {
                        // The stage creator is obtained through kotlinx.parcelize's
                        // parcelableCreator rather than by a direct CREATOR reference.
                        add(parcelableCreator<ProductionAreaStage>().createFromParcel(parcel))
                    }
                },
                if (parcel.readInt() == 0) null else ArrayList<Int>().apply {
                    for (i in 0 until parcel.readInt()) {
                        add(parcel.readInt())
                    }
                },
                if (parcel.readInt() == 0) null else ArrayList<ProductionAreaPrinter>().apply {
                    for (i in 0 until parcel.readInt()) {
                        add(ProductionAreaPrinter.CREATOR.createFromParcel(parcel))
                    }
                }
            )
        }

        override fun newArray(size: Int): Array<ProductionArea?> {
            return arrayOfNulls(size)
        }
    }
}
