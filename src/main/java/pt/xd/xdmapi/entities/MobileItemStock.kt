/*
 * Converts per-warehouse stock rows of the item_stocks table to and from MobileItemStock objects.
 * getValues writes an object with caller-serialized attribute JSON, and fromCursor reads the
 * current row back, parsing that JSON with Gson and falling back to an empty list. The attribute
 * text is part of the table's unique key, so the way callers serialize it decides which rows count
 * as duplicates.
 */
package pt.xd.xdmapi.entities

import android.content.ContentValues
import android.database.Cursor
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import pt.xd.xdmapi.AppLogger
import pt.xd.xdmapi.R
import pt.xd.xdmapi.extension.getDoubleOrDefault
import pt.xd.xdmapi.extension.getIntOrDefault
import pt.xd.xdmapi.extension.getLongOrDefault
import pt.xd.xdmapi.extension.getNullableStringOrDefault

/**
 * Not a data class, so == compares identity, and two instances with equal fields are not equal.
 */
class MobileItemStock(
    var itemId: String?,
    var warehouseId: Int,
    var availableQuantity: Double,
    var lastEntrance: Long,
    var attributes: ArrayList<ItemAttributeElement>?
) {
    object Database {
        const val TABLE_NAME = "item_stocks"
        const val COLUMN_ITEM_ID = "itemid"
        const val COLUMN_WAREHOUSE_ID = "warehouseid"
        const val COLUMN_AVAILABLE_QUANTITY = "availablequantity"
        const val COLUMN_LAST_ENTRANCE = "lastentrance"
        const val COLUMN_ATTRIBUTES = "attributes"
    }

    companion object {
        /**
         * The key is item, warehouse and attribute text, so one item in one warehouse can have
         * several rows. Equal attributes serialized in a different order count as a different row.
         * SQLite treats NULLs as distinct here, so rows with a null itemid never collide. There is
         * no IF NOT EXISTS.
         */
        const val SQL_CREATE_QUERY =
            "CREATE TABLE " + Database.TABLE_NAME + "(" + Database.COLUMN_ITEM_ID + " TEXT," +
                    Database.COLUMN_WAREHOUSE_ID + " INTEGER," + Database.COLUMN_AVAILABLE_QUANTITY + " REAL, " +
                    Database.COLUMN_LAST_ENTRANCE + " INTEGER, " + Database.COLUMN_ATTRIBUTES + " TEXT, UNIQUE(" +
                    Database.COLUMN_ITEM_ID + "," + Database.COLUMN_WAREHOUSE_ID + "," + Database.COLUMN_ATTRIBUTES + ")" + ")"

        /**
         * obj.attributes is ignored. attributesString is stored as given and is part of the unique
         * key, so equal attribute lists must serialize identically to reach the same row.
         */
        fun getValues(obj: MobileItemStock, attributesString: String): ContentValues {
            val values = ContentValues()
            values.put(Database.COLUMN_ITEM_ID, obj.itemId)
            values.put(Database.COLUMN_WAREHOUSE_ID, obj.warehouseId)
            values.put(Database.COLUMN_AVAILABLE_QUANTITY, obj.availableQuantity)
            values.put(Database.COLUMN_LAST_ENTRANCE, obj.lastEntrance)
            values.put(Database.COLUMN_ATTRIBUTES, attributesString)
            return values
        }

        fun fromCursor(c: Cursor): MobileItemStock {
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
                        // A null result from Gson trips !! and is logged and replaced like any
                        // parse error.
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
            // Arguments are positional and must follow the constructor order. lastEntrance is read
            // as a Long, so it keeps values beyond Int range.
            return MobileItemStock(
                c.getNullableStringOrDefault(Database.COLUMN_ITEM_ID),
                c.getIntOrDefault(Database.COLUMN_WAREHOUSE_ID),
                c.getDoubleOrDefault(Database.COLUMN_AVAILABLE_QUANTITY),
                c.getLongOrDefault(Database.COLUMN_LAST_ENTRANCE),
                attributes
            )
        }
    }
}
