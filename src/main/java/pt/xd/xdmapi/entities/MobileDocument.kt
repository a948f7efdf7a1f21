/*
 * Holds an inventory-style document header with its optional detail lines, and maps it to and from
 * rows of the "inventories" SQLite table. There are two table layouts under the same table name:
 * one keeps a type column, the other drops it and adds signature columns. fromCursor and getValues
 * pick the layout from an application id, where 6 means the signed layout and 2 the typed one.
 * Detail lines live only in memory here, and insertDocumentDetail numbers each new line one above
 * the highest id already present. Dates are stored as epoch longs and wrapped in Date on request.
 */
package pt.xd.xdmapi.entities

import android.content.ContentValues
import android.database.Cursor
import java.io.Serializable
import java.util.Date
import pt.xd.xdmapi.extension.getIntOrDefault
import pt.xd.xdmapi.extension.getLongOrDefault
import pt.xd.xdmapi.extension.getNullableStringOrDefault
import pt.xd.xdmapi.extension.getStringOrDefault

/**
 * Neither documentType nor serieId is written by getValues or read by fromCursor, so after a round
 * trip through the table they keep their defaults, "FS" and "". items is not persisted by this
 * class either; fromCursor only attaches whatever list the caller passes in.
 */
data class MobileDocument(
    var id: Int = 0,
    var name: String = "",
    var createDate: Long = 0,
    var closeDate: Long = 0,
    var warehouseId: Int = 0,
    var type: Int = 0,
    var additionalInfo: String? = null,
    var destinationWarehouseId: Int = 0,
    var entityKeyId: String? = null,
    var items: ArrayList<MobileDocumentDetail>? = null,
    var signature: String? = null,
    var signatureVersion: Int = 0,
    var programCertificationNumber: Int = 0,
    var serieId: String = "",
    val documentType: String = "FS",
) : Serializable {
    companion object {

        /**
         * This is the typed layout, and its columns match exactly what getValues writes for
         * application id 2.
         */
        const val SQL_CREATE_QUERY_ITEMS =
            "CREATE TABLE ${Database.TABLE_NAME}(" +
                    "${Database.COLUMN_ID} INTEGER PRIMARY KEY," +
                    "${Database.COLUMN_NAME} TEXT," +
                    "${Database.COLUMN_WAREHOUSE_ID} INTEGER," +
                    "${Database.COLUMN_CREATE_DATE} INTEGER," +
                    "${Database.COLUMN_CLOSE_DATE} INTEGER," +
                    "${Database.COLUMN_TYPE} INTEGER," +
                    "${Database.COLUMN_ADDITIONAL_INFO} TEXT," +
                    "${Database.COLUMN_DESTINATION_WAREHOUSE_ID} INTEGER," +
                    "${Database.COLUMN_ENTITY_KEY_ID} TEXT)"

        /**
         * This is the signed layout, with no type column, matching what getValues writes for
         * application id 6. Both statements create the same TABLE_NAME, so a given database can
         * hold only one of the two layouts.
         */
        const val SQL_CREATE_QUERY_MOBILE_POS = "CREATE TABLE ${Database.TABLE_NAME}(" +
                "${Database.COLUMN_ID} INTEGER PRIMARY KEY," +
                "${Database.COLUMN_NAME} TEXT," +
                "${Database.COLUMN_WAREHOUSE_ID} INTEGER," +
                "${Database.COLUMN_CREATE_DATE} INTEGER," +
                "${Database.COLUMN_CLOSE_DATE} INTEGER," +
                "${Database.COLUMN_ADDITIONAL_INFO} TEXT," +
                "${Database.COLUMN_DESTINATION_WAREHOUSE_ID} INTEGER," +
                "${Database.COLUMN_ENTITY_KEY_ID} TEXT," +
                "${Database.COLUMN_SIGNATURE} TEXT," +
                "${Database.COLUMN_SIGNATURE_VERSION} INTEGER," +
                "${Database.COLUMN_PROGRAM_CERTIFICATION_NUMBER} INTEGER)"


        // type is the application id; 6 uses the signed (mobile POS) layout
        fun fromCursor(
            c: Cursor,
            type: Int = 0,
            items: ArrayList<MobileDocumentDetail>? = null
        ): MobileDocument {
            // Cases 2, -1 and any other value all read the same columns positionally, in
            // constructor order, including COLUMN_TYPE. Only 6 differs, because its layout has no
            // type column.
            return when (type) {
                2 -> {
                    MobileDocument(
                        c.getIntOrDefault(Database.COLUMN_ID),
                        c.getStringOrDefault(Database.COLUMN_NAME),
                        c.getLongOrDefault(Database.COLUMN_CREATE_DATE),
                        c.getLongOrDefault(Database.COLUMN_CLOSE_DATE),
                        c.getIntOrDefault(Database.COLUMN_WAREHOUSE_ID),
                        c.getIntOrDefault(Database.COLUMN_TYPE),
                        c.getNullableStringOrDefault(Database.COLUMN_ADDITIONAL_INFO),
                        c.getIntOrDefault(Database.COLUMN_DESTINATION_WAREHOUSE_ID),
                        c.getNullableStringOrDefault(Database.COLUMN_ENTITY_KEY_ID),
                        items
                    )
                }
                -1 -> {
                    MobileDocument(
                        c.getIntOrDefault(Database.COLUMN_ID),
                        c.getStringOrDefault(Database.COLUMN_NAME),
                        c.getLongOrDefault(Database.COLUMN_CREATE_DATE),
                        c.getLongOrDefault(Database.COLUMN_CLOSE_DATE),
                        c.getIntOrDefault(Database.COLUMN_WAREHOUSE_ID),
                        c.getIntOrDefault(Database.COLUMN_TYPE),
                        c.getNullableStringOrDefault(Database.COLUMN_ADDITIONAL_INFO),
                        c.getIntOrDefault(Database.COLUMN_DESTINATION_WAREHOUSE_ID),
                        c.getNullableStringOrDefault(Database.COLUMN_ENTITY_KEY_ID),
                        items
                    )
                }
                // Named arguments after warehouseId skip the type parameter, so type stays at its
                // default of 0, the same value as Type.Count. They also pick up the three
                // signature fields, which the other branches leave at null and 0.
                6 -> {
                    MobileDocument(
                        c.getIntOrDefault(Database.COLUMN_ID),
                        c.getStringOrDefault(Database.COLUMN_NAME),
                        c.getLongOrDefault(Database.COLUMN_CREATE_DATE),
                        c.getLongOrDefault(Database.COLUMN_CLOSE_DATE),
                        c.getIntOrDefault(Database.COLUMN_WAREHOUSE_ID),
                        additionalInfo = c.getNullableStringOrDefault(Database.COLUMN_ADDITIONAL_INFO),
                        destinationWarehouseId = c.getIntOrDefault(Database.COLUMN_DESTINATION_WAREHOUSE_ID),
                        entityKeyId =  c.getNullableStringOrDefault(Database.COLUMN_ENTITY_KEY_ID),
                        items = items,
                        signature = c.getNullableStringOrDefault(Database.COLUMN_SIGNATURE),
                        signatureVersion = c.getIntOrDefault(Database.COLUMN_SIGNATURE_VERSION),
                        programCertificationNumber = c.getIntOrDefault(Database.COLUMN_PROGRAM_CERTIFICATION_NUMBER),
                    )
                }
                else -> {
                    MobileDocument(
                        c.getIntOrDefault(Database.COLUMN_ID),
                        c.getStringOrDefault(Database.COLUMN_NAME),
                        c.getLongOrDefault(Database.COLUMN_CREATE_DATE),
                        c.getLongOrDefault(Database.COLUMN_CLOSE_DATE),
                        c.getIntOrDefault(Database.COLUMN_WAREHOUSE_ID),
                        c.getIntOrDefault(Database.COLUMN_TYPE),
                        c.getNullableStringOrDefault(Database.COLUMN_ADDITIONAL_INFO),
                        c.getIntOrDefault(Database.COLUMN_DESTINATION_WAREHOUSE_ID),
                        c.getNullableStringOrDefault(Database.COLUMN_ENTITY_KEY_ID),
                        items
                    )
                }
            }
        }

        /**
         * id is put only when it is non-zero. With no id, SQLite assigns the INTEGER PRIMARY KEY
         * itself on insert. For any applicationId other than 2 or 6, including the -1 that
         * fromCursor accepts, the result holds at most the id, or is empty when id is 0.
         */
        fun getValues(obj: MobileDocument, applicationId: Int): ContentValues {
            return ContentValues().apply {
                if (obj.id != 0) {
                    put(Database.COLUMN_ID, obj.id)
                }
                when (applicationId) {
                    2 -> {
                        put(Database.COLUMN_NAME, obj.name)
                        put(Database.COLUMN_WAREHOUSE_ID, obj.warehouseId)
                        put(Database.COLUMN_CREATE_DATE, obj.createDate)
                        put(Database.COLUMN_CLOSE_DATE, obj.closeDate)
                        put(Database.COLUMN_TYPE, obj.type)
                        // Null additionalInfo or entityKeyId is stored as SQL NULL. On the way
                        // back, fromCursor reads these columns with the nullable getter.
                        put(Database.COLUMN_ADDITIONAL_INFO, obj.additionalInfo)
                        put(Database.COLUMN_DESTINATION_WAREHOUSE_ID, obj.destinationWarehouseId)
                        put(Database.COLUMN_ENTITY_KEY_ID, obj.entityKeyId)
                    }
                    6 -> {
                        put(Database.COLUMN_NAME, obj.name)
                        put(Database.COLUMN_WAREHOUSE_ID, obj.warehouseId)
                        put(Database.COLUMN_CREATE_DATE, obj.createDate)
                        put(Database.COLUMN_CLOSE_DATE, obj.closeDate)
                        put(Database.COLUMN_ADDITIONAL_INFO, obj.additionalInfo)
                        put(Database.COLUMN_DESTINATION_WAREHOUSE_ID, obj.destinationWarehouseId)
                        put(Database.COLUMN_ENTITY_KEY_ID, obj.entityKeyId)
                        put(Database.COLUMN_SIGNATURE, obj.signature)
                        put(Database.COLUMN_SIGNATURE_VERSION, obj.signatureVersion)
                        put(Database.COLUMN_PROGRAM_CERTIFICATION_NUMBER, obj.programCertificationNumber)
                    }
                }
            }
        }
    }

    /**
     * These are candidate values for the type field, which only the typed layout persists. The
     * field's default of 0 equals Count.
     */
    object Type {
        const val Count = 0
        const val Sale = 1
        const val Purchase = 2
        const val WarehouseTransfer = 3
    }

    object EDocumentType {
        const val Sales = 0
        const val Purchase = 1
        const val CheckingAccount = 2
        const val Stock = 3
        const val BankRemittance = 4
        const val ManualCheckingAccount = 5
        const val NotDefined = -1
    }

    object Database {
        const val TABLE_NAME = "inventories"
        const val COLUMN_ID = "_id"
        const val COLUMN_NAME = "name"
        const val COLUMN_WAREHOUSE_ID = "warehouseid"
        const val COLUMN_CREATE_DATE = "createdate"
        const val COLUMN_CLOSE_DATE = "closedate"
        const val COLUMN_TYPE = "type"
        const val COLUMN_ADDITIONAL_INFO = "additionalinfo"
        const val COLUMN_DESTINATION_WAREHOUSE_ID = "destinationwarehouseid"
        const val COLUMN_ENTITY_KEY_ID = "entitykeyid"
        const val COLUMN_SIGNATURE = "signature"
        const val COLUMN_SIGNATURE_VERSION = "signatureversion"
        const val COLUMN_PROGRAM_CERTIFICATION_NUMBER = "programcertificationnumber"
    }

    /**
     * The total is recomputed on every access as the sum of price times quantity over all lines. A
     * null or empty list gives 0.0. For example, lines of 2.5×4 and 1.0×3 give 13.0.
     */
    val totalAmount: Double
        get() = items?.sumOf { it.price * it.quantity } ?: 0.0

    /**
     * The match uses exact string equality on itemId. The !! is required because items is a
     * mutable property, so the null check above does not smart-cast it.
     */
    fun hasItemId(itemId: String): Boolean {
        if (items.isNullOrEmpty()) return false
        return items!!.any { it.itemId == itemId }
    }

    /**
     * Date(long) reads the stored value as milliseconds since the epoch. An unset createDate of 0
     * therefore yields the epoch itself.
     */
    fun getFormattedCreateDate(): Date {
        return Date(createDate)
    }
    fun getFormattedCloseDate(): Date {
        return Date(closeDate)
    }

    /**
     * The passed detail is modified: its id is overwritten with the current highest id plus 1. For
     * example, existing ids 1, 4 and 2 give the new line id 5. The first line added to a null or
     * empty list gets 1.
     */
    fun insertDocumentDetail(obj: MobileDocumentDetail) {
        if (items == null) {
            items = arrayListOf()
        }
        // The id is taken before the add, so the new line's own id does not affect the result of
        // getLastDetailId.
        obj.id = getLastDetailId() + 1
        items!!.add(obj)
    }

    /**
     * This is a linear scan for the maximum id, returning 0 when items is null or empty. Because
     * lastId starts at 0, negative ids never win. For example, ids -3 and -1 give 0, so the next
     * inserted line gets 1.
     */
    fun getLastDetailId(): Int {
        if (items == null) return 0
        var lastId = 0
        items?.forEach { i ->
            if (i.id > lastId) {
                lastId = i.id
            }
        }
        return lastId
    }
}
