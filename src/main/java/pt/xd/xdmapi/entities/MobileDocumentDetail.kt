/*
 * Holds one line of a document (item id, quantity, price and timestamp, plus optional attribute,
 * batch and serial-number lists) and moves it to and from a SQLite table. Writing goes through
 * getValues, which takes the three lists already serialized as JSON strings from the caller.
 * Reading goes through fromCursor, which rebuilds the lists with Gson through parseSafeJsonArray.
 * The nested Database object supplies the table and column names used by both create statements,
 * getValues and fromCursor, so a name changed there changes all of them. Batch quantities also
 * drive getBatchSum and the serial-number-to-batch lookup.
 */
package pt.xd.xdmapi.entities

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.Serializable
import java.text.SimpleDateFormat
import java.util.Date
import pt.xd.xdmapi.AppLogger
import pt.xd.xdmapi.R
import pt.xd.xdmapi.extension.getDoubleOrDefault
import pt.xd.xdmapi.extension.getIntOrDefault
import pt.xd.xdmapi.extension.getLongOrDefault
import pt.xd.xdmapi.extension.getStringOrDefault
import pt.xd.xdmapi.extension.round

class MobileDocumentDetail : Serializable {
    // Document line id (if 0 means a new line)
    var id: Int = 0
    /**
     * Set from the constructors' inventoryId argument and stored in the inventoryid column.
     */
    var documentId: Int = 0
    var itemId: String = ""
    var quantity: Double = 0.0
    /**
     * Read by toString as epoch milliseconds through Date(Long).
     */
    var lastChange: Long = 0
    var price: Double = 0.0

    /**
     * Null unless the full constructor sets it; fromCursor with a type other than -1 passes an
     * empty list rather than null.
     */
    var attributes: ArrayList<ItemAttributeElement>? = null

    // Batches for itemId
    var batches: ArrayList<ItemBatch>? = null

    var itemSerialNumbers: ArrayList<ItemSerialNumber>? = null

    object Operation {
        const val Undefined: Int = 0
        const val Sum: Int = 1
        const val Replace: Int = 2
        const val Insert: Int = 3
        const val ReplaceById: Int = 4
    }

    constructor()

    /**
     * Adds every batch quantity and rounds the total to two decimals; with no batch list the loop
     * is skipped and the sum stays at 0.0. Example: quantities 1.25 and 2.5 give 3.75.
     */
    fun getBatchSum() : Double {
        var sum = 0.00
        this.batches?.forEach {
            sum += it.quantity
        }
        return sum.round(2)
    }

    /**
     * Takes no lists, so attributes, batches and itemSerialNumbers stay null.
     */
    constructor(
        id: Int,
        inventoryId: Int,
        itemId: String,
        quantity: Double,
        lastChange: Long,
        price: Double
    ) {
        this.id = id
        this.documentId = inventoryId
        this.itemId = itemId
        this.quantity = quantity
        this.lastChange = lastChange
        this.price = price
    }

    constructor(
        id: Int,
        inventoryId: Int,
        itemId: String,
        quantity: Double,
        lastChange: Long,
        price: Double,
        attributes: ArrayList<ItemAttributeElement>?,
        batches: ArrayList<ItemBatch>?,
        itemSerialNumbers: ArrayList<ItemSerialNumber>?
    ) : this(id, inventoryId, itemId, quantity, lastChange, price) {
        this.attributes = attributes
        this.batches = batches
        this.itemSerialNumbers = itemSerialNumbers
    }

    /**
     * Builds multi-line text: the item name and a blank line only when item is non-null, then the
     * id, then the localized last-change label with lastChange formatted as HH:mm dd-MM-yyyy in
     * the default time zone.
     */
    fun toString(item: MobileItem?, cxt: Context) : String {
        val infoString = StringBuilder()
        if (item != null) {
            infoString.append(item.name).append("\n\n")
        }
        infoString.append("ID: ").append(this.id).append("\n")
        infoString.append(cxt.getString(R.string.lastchange)).append(": ")
            .append(SimpleDateFormat("HH:mm dd-MM-yyyy").format(Date(lastChange)))
        return infoString.toString()
    }

    /**
     * Treats serialNumberId as a 1-based position across the batches in list order, each batch
     * covering as many positions as its quantity truncated to Int. Example: quantities 3.0 and 5.0
     * cover 1–3 and 4–8, so 4 returns the second batch and 9 returns null; 2.7 counts as 2. An id
     * of 0 or below returns the first batch, and null or empty batches give null.
     */
    fun getBatchForSerialNumber(serialNumberId: Int): ItemBatch? {
        var cumulatedBatchesQuantity = 0
        this.batches?.forEach {
            cumulatedBatchesQuantity += it.quantity.toInt()
            if (serialNumberId <= cumulatedBatchesQuantity) {
                return it
            }
        }
        return null
    }

    companion object {

        /**
         * An INTEGER PRIMARY KEY _id is SQLite's rowid alias, so a row inserted without it gets a
         * generated id (see getValues).
         */
        const val SQL_CREATE_QUERY_ITEMS: String = "CREATE TABLE " + Database.TABLE_NAME + "(" +
                Database.COLUMN_ID + " INTEGER PRIMARY KEY," +
                Database.COLUMN_DOCUMENTID + " INTEGER," +
                Database.COLUMN_ITEMID + " TEXT," +
                Database.COLUMN_QUANTITY + " REAL," +
                Database.COLUMN_LASTCHANGE + " INTEGER," +
                Database.COLUMN_PRICE + " REAL," +
                Database.COLUMN_ATTRIBUTES + " TEXT," +
                Database.COLUMN_BATCHES + " TEXT, "+
                Database.COLUMN_ITEMSERIALNUMBERS + " TEXT" +
                ");"

        const val SQL_CREATE_QUERY_MOBILE_POS: String = "CREATE TABLE " + Database.TABLE_NAME + "(" +
                Database.COLUMN_ID + " INTEGER PRIMARY KEY," +
                Database.COLUMN_DOCUMENTID + " INTEGER," +
                Database.COLUMN_ITEMID + " TEXT," +
                Database.COLUMN_QUANTITY + " REAL," +
                Database.COLUMN_LASTCHANGE + " INTEGER," +
                Database.COLUMN_PRICE + " REAL," +
                Database.COLUMN_ATTRIBUTES + " TEXT," +
                Database.COLUMN_BATCHES + " TEXT, "+
                Database.COLUMN_ITEMSERIALNUMBERS + " TEXT" +
                ");"

        /**
         * Only a non-zero id is put, so a new line (id 0) gets an SQLite-assigned key on insert.
         * The other columns are written only when applicationId is 6; for any other value the
         * result holds at most the id. The three list columns take the caller's strings as given.
         */
        fun getValues(
            obj: MobileDocumentDetail,
            applicationId: Int,
            attributesString: String,
            batchesString: String,
            itemSerialNumbersString: String
        ): ContentValues {
            val cv = ContentValues()
            if (obj.id != 0) {
                cv.put(Database.COLUMN_ID, obj.id)
            }

            if (applicationId == 6) {
                cv.put(Database.COLUMN_DOCUMENTID, obj.documentId)
                cv.put(Database.COLUMN_ITEMID, obj.itemId)
                cv.put(Database.COLUMN_QUANTITY, obj.quantity)
                cv.put(Database.COLUMN_LASTCHANGE, obj.lastChange)
                cv.put(Database.COLUMN_PRICE, obj.price)
                cv.put(Database.COLUMN_ATTRIBUTES, attributesString)
                cv.put(Database.COLUMN_BATCHES, batchesString)
                cv.put(Database.COLUMN_ITEMSERIALNUMBERS, itemSerialNumbersString)
            }
            return cv
        }

        // Reads a JSON array column; missing, empty or unparsable values give an empty list
        private inline fun <reified T> parseSafeJsonArray(
            c: Cursor,
            columnName: String,
            wrapSingleObject: Boolean = false
        ): ArrayList<T> {
            // A missing column gives -1 here, which returns an empty list instead of reading index
            // -1.
            val columnIndex = c.getColumnIndex(columnName)
            if (columnIndex == -1) {
                return ArrayList()
            }
            var json = c.getString(columnIndex)
            if (json.isNullOrEmpty()) {
                return ArrayList()
            }
            // A single stored object is wrapped so it parses as an array
            if (wrapSingleObject && !json.trim().startsWith("[")) {
                json = "[$json]"
            }
            return try {
                // Reified T lets the anonymous TypeToken carry the concrete element type to Gson.
                // A stored literal null parses to null, so the !! throws and the catch turns it
                // into a logged error and an empty list.
                Gson().fromJson<ArrayList<T>>(json, object : TypeToken<ArrayList<T>>() {}.type)!!
            } catch (e: Exception) {
                AppLogger.logError(R.string.unexpected_error_converting_database_column, *arrayOf(columnName), throwable = e)
                ArrayList()
            }
        }

        /**
         * Type -1 reads only the six scalar columns and leaves the three lists null. Any other
         * type also parses attributes, batches and serial numbers, which come back as lists that
         * are empty when the column is absent, blank or unparsable. Only batches and serial
         * numbers accept a bare JSON object in place of an array.
         */
        fun fromCursor(c: Cursor, type: Int): MobileDocumentDetail {

            return when (type) {
                -1 -> {
                    MobileDocumentDetail(
                        c.getIntOrDefault(Database.COLUMN_ID),
                        c.getIntOrDefault(Database.COLUMN_DOCUMENTID),
                        c.getStringOrDefault(Database.COLUMN_ITEMID),
                        c.getDoubleOrDefault(Database.COLUMN_QUANTITY),
                        c.getLongOrDefault(Database.COLUMN_LASTCHANGE),
                        c.getDoubleOrDefault(Database.COLUMN_PRICE)
                    )
                } else -> {
                    val attributesOutput = parseSafeJsonArray<ItemAttributeElement>(c, Database.COLUMN_ATTRIBUTES)
                    val batchesOutput = parseSafeJsonArray<ItemBatch>(c, Database.COLUMN_BATCHES, true)
                    val itemSerialNumbersOutput = parseSafeJsonArray<ItemSerialNumber>(c, Database.COLUMN_ITEMSERIALNUMBERS, true)
                    MobileDocumentDetail(
                        c.getIntOrDefault(Database.COLUMN_ID),
                        c.getIntOrDefault(Database.COLUMN_DOCUMENTID),
                        c.getStringOrDefault(Database.COLUMN_ITEMID),
                        c.getDoubleOrDefault(Database.COLUMN_QUANTITY),
                        c.getLongOrDefault(Database.COLUMN_LASTCHANGE),
                        c.getDoubleOrDefault(Database.COLUMN_PRICE),
                        attributesOutput,
                        batchesOutput,
                        itemSerialNumbersOutput
                    )
                }
            }
        }
    }

    /**
     * The table keeps the inventory-based names while the class uses documentId.
     */
    object Database {
        const val TABLE_NAME: String = "inventory_items"
        const val COLUMN_ID: String = "_id"
        const val COLUMN_DOCUMENTID: String = "inventoryid"
        const val COLUMN_ITEMID: String = "itemid"
        const val COLUMN_QUANTITY: String = "quantity"
        const val COLUMN_LASTCHANGE: String = "lastchange"
        const val COLUMN_PRICE: String = "price"
        const val COLUMN_ATTRIBUTES: String = "attributes"
        const val COLUMN_BATCHES: String = "batches"
        const val COLUMN_ITEMSERIALNUMBERS: String = "itemserialnumbers"
    }
}
