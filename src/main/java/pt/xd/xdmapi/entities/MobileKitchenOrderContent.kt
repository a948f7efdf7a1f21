/*
 * Holds one line of a kitchen order as exchanged through Gson under the SerializedName keys, plus
 * two transient cook fields that neither Gson nor Java serialization writes. clone gives a copy
 * whose printer flags can change without touching the source. respectsPrinters and
 * filterToPrinters compare the flags with a list of accepted printers index by index over the
 * first 20 entries: the first asks whether any index is true in both, and the second narrows the
 * flags in place to that overlap.
 */
package pt.xd.xdmapi.entities

import com.google.gson.annotations.SerializedName
import java.io.Serializable

class MobileKitchenOrderContent : Serializable {

    @SerializedName("Id")
    var id: Int = 0

    @SerializedName("ParentId")
    var parentId: Int = 0

    @SerializedName("ParentOrder")
    var parentOrder: Int = 0

    @SerializedName("ItemKeyId")
    var itemKeyId: String? = null

    @SerializedName("ItemType")
    var itemType: Int = 0

    @SerializedName("ItemDescription")
    var itemDescription: String? = null

    @SerializedName("ItemShortName")
    var itemShortName: String? = null

    @SerializedName("Quantity")
    var quantity: Double = 0.toDouble()

    @SerializedName("PreparationTime")
    var preparationTime: Double = 0.toDouble()

    /**
     * One flag per printer; both printer methods read indices 0 to 19, so a non-null array, or
     * accepted list, shorter than 20 makes them throw.
     */
    @SerializedName("Printers")
    var printers: BooleanArray? = null

    @SerializedName("Guid")
    var guid: String? = null

    @SerializedName("LinkedToGuid")
    var linkedToGuid: String = ""

    @SerializedName("Status")
    var status: Int = 0

    @SerializedName("TimeFinished")
    var timeFinished: Long = 0

    @SerializedName("EventId")
    var eventId: Int = 0

    @SerializedName("TrackingId")
    var trackingId: String = ""

    /** Internal attribute not serialized */
    @Transient
    var responsibleCookId: Int? = null

    /** Internal attribute not serialized */
    @Transient
    var responsibleCookName: String? = null

    /**
     * Empty constructor for serialization.
     */
    constructor() {}

    /**
     * The printers array is stored as given, not copied, so filterToPrinters later changes the
     * caller's array too.
     */
    internal constructor(id: Int, parentId: Int, parentOrder: Int, itemKeyId: String?, itemType: Int, itemDescription: String?, itemShortName: String?, quantity: Double, preparationTime: Double, printers: BooleanArray, guid: String?, linkedToGuid: String = "", status: Int = 0, eventId: Int = 0, trackingId: String = "", responsibleCookId: Int? = null, responsibleCookName: String? = null, timeFinished: Long = 0) {
        this.id = id
        this.parentId = parentId
        this.parentOrder = parentOrder
        this.itemKeyId = itemKeyId
        this.itemType = itemType
        this.itemDescription = itemDescription
        this.itemShortName = itemShortName
        this.quantity = quantity
        this.preparationTime = preparationTime
        this.printers = printers
        this.guid = guid
        this.linkedToGuid = linkedToGuid
        this.status = status
        this.timeFinished = timeFinished
        this.eventId = eventId
        this.trackingId = trackingId
        this.responsibleCookId = responsibleCookId
        this.responsibleCookName = responsibleCookName
    }

    fun clone(): MobileKitchenOrderContent {
        val result = MobileKitchenOrderContent()
        result.id = id
        result.parentId = parentId
        result.parentOrder = parentOrder
        result.itemKeyId = itemKeyId
        result.itemType = itemType
        result.itemDescription = itemDescription
        result.itemShortName = itemShortName
        result.quantity = quantity
        result.preparationTime = preparationTime
        // Copied because filterToPrinters mutates the array in place; a shared array would let
        // filtering the clone alter the original.
        result.printers = if (printers == null) null else printers!!.clone()
        result.guid = guid
        result.linkedToGuid = linkedToGuid
        result.status = status
        result.timeFinished = timeFinished
        result.eventId = eventId
        result.trackingId = trackingId
        result.responsibleCookId = responsibleCookId
        result.responsibleCookName = responsibleCookName
        return result
    }

    fun respectsPrinters(respectedPrinters: ArrayList<Boolean>?): Boolean {
        // Missing data on either side counts as a match, so such items are never excluded.
        if (respectedPrinters == null || printers == null)
            return true
        var j = 0
        // Example: accepted [true, false, ...] and flags [false, true, ...] share no true index,
        // so the loop ends and false is returned; flags [true, ...] return true at j = 0.
        while (j < 20) {
            if (respectedPrinters[j] && printers!![j])
                return true
            j++
        }
        return false
    }

    /** Changes this instance's printers attributes filtering the ones that are respected so that at the end they respect the printers */
    fun filterToPrinters(respectedPrinters: ArrayList<Boolean>?) {
        if (respectedPrinters == null || printers == null)
            return
        var j = 0
        while (j < 20) {
            // Flags [true, true] with accepted [true, false] become [true, false], so afterwards
            // respectsPrinters with the same list is true only if some flag remains.
            printers!![j] = respectedPrinters[j] && printers!![j]
            j++
        }
    }

    companion object {
        const val NO_PARENT = 0
    }
}
