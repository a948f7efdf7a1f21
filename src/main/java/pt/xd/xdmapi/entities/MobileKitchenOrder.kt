/*
 * Holds one kitchen order as a Serializable object whose fields map to JSON keys through Gson's
 * SerializedName annotations. respectsPrinters and respectsZones decide whether the order passes a
 * printer or zone selection, and respectsPrinters also trims the content list in place. clone
 * builds a copy with each content line cloned, so the copy can be filtered without changing the
 * original. cloneWithoutContent copies only the header with an empty line list.
 */
package pt.xd.xdmapi.entities

import com.google.gson.annotations.SerializedName
import java.io.Serializable

class MobileKitchenOrder : Serializable {

    /**
     * Not a constructor parameter, so the clone methods copy it separately after construction.
     */
    @SerializedName("DeliveryRequestedTime")
    var deliveryRequestedTime: Long = 0

    /**
     * Not a constructor parameter either, and the clone methods do not copy it, so copies start
     * with false.
     */
    @SerializedName("IsXDDisco")
    var isXDDisco: Boolean = false

    @SerializedName("KdTerminalId")
    var kdTerminalId: String = ""

    @SerializedName("KdTrackingId")
    var kdTrackingId: String = ""

    @SerializedName("EventGroupId")
    var eventGroupId: String = ""

    /**
     * No-argument constructor; Gson uses a no-argument constructor when one is present, and the
     * field initialisers still run.
     */
    constructor() {
        kdTerminalId = ""
        kdTrackingId = ""
        eventGroupId = ""
    }

    @SerializedName("OrderId")
    var orderId = 0

    @SerializedName("TableNumber")
    var tableNumber = 0

    @SerializedName("TableZone")
    var tableZone = 0

    /**
     * Kept private so reads go through the fallback getter, so a null or empty value never reaches
     * callers.
     */
    @SerializedName("TableDescription")
    private var tableDescription: String? = null

    // Falls back to the table number when no description is set
    fun getTableDescription(): String =
        if (tableDescription.isNullOrEmpty())
            "$tableNumber"
        else
            tableDescription!!

    fun setTableDescription(tableDescription: String) {
        this.tableDescription = tableDescription
    }

    @SerializedName("TableFirstNomenclatureDescription")
    var tableFirstNomenclatureDescription: String? = null

    @SerializedName("TableSecondNomenclatureDescription")
    var tableSecondNomenclatureDescription: String? = null

    @SerializedName("SourceTable")
    var sourceTable = 0

    /**
     * Has no setter; it is set only through the full constructor or by deserialisation.
     */
    @SerializedName("SourceTableDescription")
    private var sourceTableDescription: String? = null

    // Falls back to the source table number when no description is set
    fun getSourceTableDescription(): String =
        if (sourceTableDescription.isNullOrEmpty())
            "$sourceTable"
        else
            sourceTableDescription!!

    @SerializedName("UserId")
    var userId = 0

    @SerializedName("UserName")
    var userName: String? = null

    @SerializedName("CustomerName")
    var customerName: String? = null

    @SerializedName("ExtenderType")
    var extenderType: String? = null

    @SerializedName("TerminalId")
    var terminalId = 0

    @SerializedName("OrderNumberDelivery")
    var orderNumberDelivery = 0

    @SerializedName("IsDelivery")
    var isDelivery = 0

    /**
     * Nullable; clone dereferences it with !!, so clone needs a non-null list, while
     * cloneWithoutContent does not read it.
     */
    @SerializedName("Content")
    var content: ArrayList<MobileKitchenOrderContent>? = null

    @SerializedName("Status")
    var status = 0

    /**
     * Only checked for null here, which turns printer filtering off in respectsPrinters.
     */
    @SerializedName("Printers")
    var printers: BooleanArray? = null

    @SerializedName("ApplicationVersion")
    var applicationVersion = 0.0

    @SerializedName("TimeReceived")
    var timeReceived: Long = 0

    @SerializedName("TimeFinished")
    var timeFinished: Long = 0

    @SerializedName("PrintingConfig")
    var printingConfig = 0

    @SerializedName("KdProductionAreaId")
    var kdProductionAreaId = 0

    @SerializedName("KdProductionStageId")
    var kdProductionStageId = 0

    @SerializedName("EventSequenceId")
    var eventSequenceId = 0

    /**
     * The JSON key is "EventType" while the property holds the numeric id; the default 0 equals
     * EventType.NotSpecified.
     */
    @SerializedName("EventType")
    var eventTypeId = 0

    /**
     * The phrase-description parameters fill the nomenclature fields, and the trailing parameters
     * have defaults, so older call sites can leave them out.
     */
    constructor(
        orderId: Int, tableNumber: Int, tableZone: Int, tableDescription: String,
        tableFirstPhraseDescription: String?, tableSecondPhraseDescription: String?,
        sourceTable: Int, sourceTableDescription: String, userId: Int, userName: String?,
        customerName: String?, extenderType: String?, terminalId: Int,
        orderNumberDelivery: Int, isDelivery: Int, status: Int,
        content: java.util.ArrayList<MobileKitchenOrderContent>?, printers: BooleanArray?, applicationVersion: Double,
        timeReceived: Long, timeFinished: Long, printingConfig: Int = 0,
        kdProductionAreaId: Int = 0, kdProductionStageId: Int = 0, eventGroupId: String = "", kdTerminalId: String = "",
        kdTrackingId: String = "", eventSequenceId: Int = 0, eventTypeId: Int = 0
    ) {
        this.orderId = orderId
        this.tableNumber = tableNumber
        this.tableZone = tableZone
        this.tableDescription = tableDescription
        this.tableFirstNomenclatureDescription = tableFirstPhraseDescription
        this.tableSecondNomenclatureDescription = tableSecondPhraseDescription
        this.sourceTable = sourceTable
        this.sourceTableDescription = sourceTableDescription
        this.userId = userId
        this.userName = userName
        this.customerName = customerName
        this.extenderType = extenderType
        this.terminalId = terminalId
        this.orderNumberDelivery = orderNumberDelivery
        this.isDelivery = isDelivery
        this.content = content
        this.status = status
        this.printers = printers
        this.applicationVersion = applicationVersion
        this.timeReceived = timeReceived
        this.timeFinished = timeFinished
        this.printingConfig = printingConfig
        this.kdProductionAreaId = kdProductionAreaId
        this.kdProductionStageId = kdProductionStageId
        this.eventGroupId = eventGroupId
        this.kdTerminalId = kdTerminalId
        this.kdTrackingId = kdTrackingId
        this.eventSequenceId = eventSequenceId
        this.eventTypeId = eventTypeId
    }

    /**
     * Returns true without filtering when either the selection or printers is null. Otherwise it
     * drops every line whose own respectsPrinters fails and passes only if a line remains. For
     * example, with three lines where the middle one fails, index 1 is removed, two lines remain,
     * and the result is true.
     */
    fun respectsPrinters(respectedPrinters: ArrayList<Boolean>?): Boolean {
        if (respectedPrinters == null || printers == null)
            return true

        if (content == null)
            return false

        // Walks backwards so removeAt does not shift the indices still to be visited.
        for (i in content!!.indices.reversed()) {
            if (!content!![i].respectsPrinters(respectedPrinters)) {
                content!!.removeAt(i)
                continue
            }
        }

        return content!!.size != 0
    }

    /**
     * A null selection or table zone 0 always passes. Otherwise the order needs an entry whose
     * zone equals tableZone and whose flag is true. With [(1,true),(2,false)], zone 1 passes and
     * zone 2 fails; an empty list fails any nonzero zone.
     */
    fun respectsZones(respectedZones: ArrayList<Pair<Int, Boolean>>?): Boolean {
        if (respectedZones == null || tableZone == 0)
            return true

        for (i in respectedZones.indices)
            if (respectedZones[i].second && respectedZones[i].first == tableZone)
                return true

        return false
    }

    /**
     * Gives the copy new line objects from each line's clone, but the copy shares the same
     * printers array. The getters run before the values are passed, so an empty description
     * becomes the number, for example "12" for table 12.
     */
    fun clone(): MobileKitchenOrder {
        val kOrder = MobileKitchenOrder(
            orderId, tableNumber, tableZone, getTableDescription(), tableFirstNomenclatureDescription,
            tableSecondNomenclatureDescription, sourceTable, getSourceTableDescription(), userId, userName,
            customerName, extenderType, terminalId, orderNumberDelivery, isDelivery, status,
            ArrayList<MobileKitchenOrderContent>().also { c -> content!!.forEach { c.add(it.clone()) } },
            printers, applicationVersion, timeReceived, timeFinished, printingConfig, kdProductionAreaId,
            kdProductionStageId, eventGroupId, kdTerminalId, kdTrackingId, eventSequenceId, eventTypeId
        )

        kOrder.deliveryRequestedTime = deliveryRequestedTime

        return kOrder
    }

    /**
     * Gives the copy an empty content list, so respectsPrinters on the copy returns false once
     * both the selection and printers are non-null.
     */
    fun cloneWithoutContent(): MobileKitchenOrder {
        val kOrder = MobileKitchenOrder(
            orderId, tableNumber, tableZone, getTableDescription(), tableFirstNomenclatureDescription,
            tableSecondNomenclatureDescription, sourceTable, getSourceTableDescription(), userId, userName,
            customerName, extenderType, terminalId, orderNumberDelivery, isDelivery, status, ArrayList(),
            printers, applicationVersion, timeReceived, timeFinished, printingConfig, kdProductionAreaId,
            kdProductionStageId, eventGroupId, kdTerminalId, kdTrackingId, eventSequenceId, eventTypeId
        )

        kOrder.deliveryRequestedTime = deliveryRequestedTime

        return kOrder
    }

    /**
     * Plain Int codes for status; the field's default of 0 equals Pending, and None uses -1 to
     * stay apart from it.
     */
    object Status {
        const val None = -1
        const val Pending = 0
        const val Completed = 1
        const val Transfer = 2
    }

    enum class TableNomenclatureOptions {
        ORIGINAL, FIRST, SECOND
    }

    /**
     * Numeric codes for eventTypeId, in the range 0 to 10.
     */
    enum class EventType(val value: Int) {
        NotSpecified(0),
        OrderSplit(1),
        TransferWithoutGuidModification(2),
        NewOrder(3),
        FlaggedAsCompleted(4),
        UndoneFlaggedAsCompleted(5),
        MovedToNextStage(6),
        MovedToPreviousStage(7),
        OrderRemoved(8),
        UserConfirmedTransferOrSplit(9),
        UserConfirmedOrderRemoval(10)
    }

    /**
     * Codes for printingConfig; its default of 0 equals Individual.
     */
    enum class MobileKitchenPrintingConfiguration(val value: Int) {
        Individual(0),
        AllProductsInOneSlip(1)
    }
}
