/*
 * Maps an item's supplier pricing to and from rows of the item_suppliers SQLite table. getValues
 * builds the ContentValues for a write, taking the attribute list already serialized to a string
 * by the caller. fromCursor reads a row back and parses that string as JSON with Gson.
 * SQL_CREATE_QUERY defines the table, and all three share column names through the Database
 * object.
 */
package pt.xd.xdmapi.entities

import android.content.ContentValues
import android.database.Cursor
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import pt.xd.xdmapi.AppLogger
import pt.xd.xdmapi.R
import pt.xd.xdmapi.extension.getDoubleOrDefault
import pt.xd.xdmapi.extension.getLongOrDefault
import pt.xd.xdmapi.extension.getNullableStringOrDefault

class MobileItemSupplier(
    var itemId: String?,
    netPrice: Double,
    var retailPrice: Double,
    var costPriceDate: Long,
    var supplierId: String?,
    var supplierItemId: String?,
    var itemAttributes: ArrayList<ItemAttributeElement>?
) {
    /**
     * The setter is private, so once the object is constructed, outside code can change the net
     * price only through the Int overload below, which means only whole numbers.
     */
    var netPrice: Double = netPrice
        private set

    /**
     * Sets the net price from a whole-number value; it is stored as a double.
     */
    fun setNetPrice(_netPrice: Int) {
        netPrice = _netPrice.toDouble()
    }

    /**
     * getValues, fromCursor and SQL_CREATE_QUERY all use these column names, so renaming one
     * changes all three together.
     */
    object Database {
        const val TABLE_NAME = "item_suppliers"
        const val COLUMN_ITEM_ID = "itemid"
        const val COLUMN_NET_PRICE = "netprice"
        const val COLUMN_RETAIL_PRICE = "retailprice"
        const val COLUMN_COST_PRICE_DATE = "costpricedate"
        const val COLUMN_SUPPLIER_ID = "supplierid"
        const val COLUMN_SUPPLIER_ITEM_ID = "supplieritemid"
        const val COLUMN_ITEM_ATTRIBUTES = "itemattributes"
    }

    companion object {
        /**
         * The itemAttributes field on obj is not used here; the column is filled from
         * itemAttributesString, so the caller must serialize the list as JSON that fromCursor can
         * parse back.
         */
        fun getValues(obj: MobileItemSupplier, itemAttributesString: String) = ContentValues().apply {
            put(Database.COLUMN_ITEM_ID, obj.itemId)
            put(Database.COLUMN_NET_PRICE, obj.netPrice)
            put(Database.COLUMN_RETAIL_PRICE, obj.retailPrice)
            put(Database.COLUMN_COST_PRICE_DATE, obj.costPriceDate)
            put(Database.COLUMN_SUPPLIER_ID, obj.supplierId)
            put(Database.COLUMN_SUPPLIER_ITEM_ID, obj.supplierItemId)
            put(Database.COLUMN_ITEM_ATTRIBUTES, itemAttributesString)
        }

        /**
         * Columns are looked up by name, so the order of columns in the cursor's projection does
         * not matter.
         */
        fun fromCursor(c: Cursor): MobileItemSupplier {
            val itemId = c.getNullableStringOrDefault(Database.COLUMN_ITEM_ID)
            val netPrice = c.getDoubleOrDefault(Database.COLUMN_NET_PRICE)
            val retailPrice = c.getDoubleOrDefault(Database.COLUMN_RETAIL_PRICE)
            val costPriceDate = c.getLongOrDefault(Database.COLUMN_COST_PRICE_DATE)
            val supplierId = c.getNullableStringOrDefault(Database.COLUMN_SUPPLIER_ID)
            val supplierItem = c.getNullableStringOrDefault(Database.COLUMN_SUPPLIER_ITEM_ID)

            // Missing column, empty value or unparsable JSON all yield an empty list
            val columnIndex = c.getColumnIndex(Database.COLUMN_ITEM_ATTRIBUTES)
            val itemAttributes: ArrayList<ItemAttributeElement> = if (columnIndex == -1) {
                ArrayList()
            } else {
                val json = c.getString(columnIndex)
                if (json.isNullOrEmpty()) {
                    ArrayList()
                } else {
                    try {
                        // The TypeToken carries the generic element type that a plain class
                        // literal would lose to erasure. If the stored text is the JSON literal
                        // null, Gson returns null and the !! throws; the catch below also turns
                        // that into an empty list.
                        Gson().fromJson<ArrayList<ItemAttributeElement>>(
                            json,
                            object : TypeToken<ArrayList<ItemAttributeElement>>() {}.type
                        )!!
                    } catch (e: Exception) {
                        // Logs the failure with the column name as format argument, then returns
                        // an empty list so the rest of the row is still returned.
                        AppLogger.logError(
                            R.string.unexpected_error_converting_database_column,
                            *arrayOf<Any>(Database.COLUMN_ITEM_ATTRIBUTES),
                            throwable = e
                        )
                        ArrayList()
                    }
                }
            }

            return MobileItemSupplier(itemId, netPrice, retailPrice, costPriceDate, supplierId, supplierItem, itemAttributes)
        }

        /**
         * The UNIQUE constraint spans the item, supplier, supplier item and raw attribute JSON
         * text, so the same supplier item with attributes serialized differently, such as in
         * another key order, counts as a distinct row.
         */
        const val SQL_CREATE_QUERY: String = "CREATE TABLE " + Database.TABLE_NAME + "(" +
                Database.COLUMN_ITEM_ID + " TEXT," +
                Database.COLUMN_NET_PRICE + " REAL," +
                Database.COLUMN_RETAIL_PRICE + " REAL," +
                Database.COLUMN_COST_PRICE_DATE + " INTEGER," +
                Database.COLUMN_SUPPLIER_ID + " TEXT," +
                Database.COLUMN_SUPPLIER_ITEM_ID + " TEXT, " +
                Database.COLUMN_ITEM_ATTRIBUTES + " TEXT, UNIQUE("+Database.COLUMN_ITEM_ID+","+Database.COLUMN_SUPPLIER_ID +","+ Database.COLUMN_SUPPLIER_ITEM_ID + "," + Database.COLUMN_ITEM_ATTRIBUTES + ")" +
                ")"
    }
}
