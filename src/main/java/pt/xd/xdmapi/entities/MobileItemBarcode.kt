/*
 * Converts rows of the item_barcodes SQLite table to and from MobileItemBarcode objects. getValues
 * puts an object and its already-serialized attribute JSON into ContentValues, and fromCursor
 * rebuilds an object from the current cursor row. SQL_CREATE_QUERY writes the column names out
 * literally, so renaming a Database constant also needs the query edited.
 */
package pt.xd.xdmapi.entities

import android.content.ContentValues
import android.database.Cursor
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.Serializable
import pt.xd.xdmapi.AppLogger
import pt.xd.xdmapi.R
import pt.xd.xdmapi.extension.getDoubleOrDefault
import pt.xd.xdmapi.extension.getIntOrDefault
import pt.xd.xdmapi.extension.getStringOrDefault

/**
 * Java serialization of an instance also needs each ItemAttributeElement in attributes to be
 * serializable.
 */
data class MobileItemBarcode(
    var itemId: String = "",
    var barCode: String = "",
    var quantity: Double = 0.0,
    var price: Double = 0.0,
    var type: Int = 0,
    var attributes: ArrayList<ItemAttributeElement>? = null
) : Serializable {
    object Database {
        const val TABLE_NAME = "item_barcodes"
        const val COLUMN_ITEM_ID = "itemid"
        const val COLUMN_BARCODE = "barcode"
        const val COLUMN_QUANTITY = "quantity"
        const val COLUMN_PRICE = "price"
        const val COLUMN_TYPE = "type"
        const val COLUMN_ATTRIBUTES = "attributes"
    }

    /**
     * Codes for the type column. Their values do not follow declaration order, so compare against
     * these names and not their positions.
     */
    object TypeId {
        const val Normal = 0
        const val Attributes = 4
        const val Quantity = 2
        const val Value = 1
        const val Total = 3
    }

    companion object {

        /**
         * barcode is the primary key, so a barcode has at most one row, while one itemid may have
         * several barcodes. There is no IF NOT EXISTS, so this fails if the table already exists.
         */
        const val SQL_CREATE_QUERY =
            "CREATE TABLE " + Database.TABLE_NAME + "(itemid TEXT," +
                    "barcode TEXT PRIMARY KEY," +
                    "quantity REAL," +
                    "price REAL," +
                    "type INTEGER, " +
                    "attributes TEXT);"

        /**
         * obj.attributes is not read. The caller passes the attributes as a string, which must be
         * a JSON array for fromCursor to parse it back.
         */
        fun getValues(obj: MobileItemBarcode, attributesString: String): ContentValues {
            val values = ContentValues()
            values.put(Database.COLUMN_ITEM_ID, obj.itemId)
            values.put(Database.COLUMN_BARCODE, obj.barCode)
            values.put(Database.COLUMN_QUANTITY, obj.quantity)
            values.put(Database.COLUMN_PRICE, obj.price)
            values.put(Database.COLUMN_TYPE, obj.type)
            values.put(Database.COLUMN_ATTRIBUTES, attributesString)
            return values
        }

        fun fromCursor(c: Cursor): MobileItemBarcode {
            // Attributes are stored as a JSON array; a missing, empty or unreadable column yields an empty list
            val columnIndex = c.getColumnIndex(Database.COLUMN_ATTRIBUTES)
            val attributes: ArrayList<ItemAttributeElement> = if (columnIndex == -1) {
                ArrayList()
            } else {
                val json = c.getString(columnIndex)
                if (json.isNullOrEmpty()) {
                    ArrayList()
                } else {
                    try {
                        // The anonymous TypeToken keeps the element type at runtime, despite
                        // erasure. Gson returns null for the JSON text null, so !! throws, and
                        // that case also ends in an empty list.
                        Gson().fromJson<ArrayList<ItemAttributeElement>>(
                            json,
                            object : TypeToken<ArrayList<ItemAttributeElement>>() {}.type
                        )!!
                    } catch (e: Exception) {
                        AppLogger.logError(
                            R.string.unexpected_error_converting_database_column,
                            *arrayOf<Any>(Database.COLUMN_ATTRIBUTES),
                            throwable = e
                        )
                        ArrayList()
                    }
                }
            }
            // Arguments are positional. quantity and price are both Double, so swapping them would
            // still compile.
            return MobileItemBarcode(
                c.getStringOrDefault(Database.COLUMN_ITEM_ID),
                c.getStringOrDefault(Database.COLUMN_BARCODE),
                c.getDoubleOrDefault(Database.COLUMN_QUANTITY),
                c.getDoubleOrDefault(Database.COLUMN_PRICE),
                c.getIntOrDefault(Database.COLUMN_TYPE),
                attributes
            )
        }
    }
}
