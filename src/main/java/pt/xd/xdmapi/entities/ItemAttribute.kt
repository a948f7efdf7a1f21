/*
 * Describes an item attribute and how it is kept in two SQLite tables. item_attributes holds each
 * attribute's id, name and barcode digit count. item_attribute_mapping links items to attribute
 * values together with an order and a stock-control flag. getValues fills a definition row and
 * getMappingValues fills one mapping row. fromCursor rebuilds an attribute from a row that
 * combines both, taking the value list from its caller.
 */
package pt.xd.xdmapi.entities

import android.content.ContentValues
import android.database.Cursor
import java.util.ArrayList
import pt.xd.xdmapi.extension.getBooleanOrDefault
import pt.xd.xdmapi.extension.getIntOrDefault
import pt.xd.xdmapi.extension.getNullableStringOrDefault

/**
 * As a data class, its equality and copy include isStockControl and values, even though neither is
 * a column of the attribute table.
 */
data class ItemAttribute(
    var id: Int,
    var name: String?,
    var barcodeDigits: Int,
    var isStockControl: Boolean,
    var values: ArrayList<ItemAttributeValue>?
) {

    object Database {

        const val TABLE_NAME = "item_attributes"
        const val COLUMN_ID = "_id"
        const val COLUMN_NAME = "name"
        const val COLUMN_BARCODE_DIGITS = "barcodedigits"

        const val MAPPING_TABLE_NAME = "item_attribute_mapping"
        const val MAPPING_COLUMN_ITEM_ID = "itemid"
        const val MAPPING_COLUMN_ATTRIBUTE_ID = "attributeid"
        const val MAPPING_COLUMN_ATTRIBUTE_VALUE_ID = "attributevalueid"
        const val MAPPING_COLUMN_ORDER = "valueorder"
        const val MAPPING_COLUMN_STOCK_CONTROL = "stockcontrol"
    }

    companion object {

        @JvmField
        val SQL_CREATE_QUERY = "CREATE TABLE " + Database.TABLE_NAME + "(" +
                Database.COLUMN_ID + " INTEGER PRIMARY KEY," +
                Database.COLUMN_NAME + " TEXT," +
                Database.COLUMN_BARCODE_DIGITS + " INTEGER" +
                ")"

        /**
         * The UNIQUE triple allows a single row per item, attribute and value, so inserting the
         * same triple again violates the constraint.
         */
        @JvmField
        val SQL_CREATE_QUERY_MAPPING = "CREATE TABLE " + Database.MAPPING_TABLE_NAME + "(" +
                Database.MAPPING_COLUMN_ITEM_ID + " TEXT," +
                Database.MAPPING_COLUMN_ATTRIBUTE_ID + " INTEGER," +
                Database.MAPPING_COLUMN_ATTRIBUTE_VALUE_ID + " INTEGER," +
                Database.MAPPING_COLUMN_ORDER + " INTEGER," +
                Database.MAPPING_COLUMN_STOCK_CONTROL + " INTEGER," +
                "UNIQUE(" + Database.MAPPING_COLUMN_ITEM_ID + "," +
                Database.MAPPING_COLUMN_ATTRIBUTE_ID + "," +
                Database.MAPPING_COLUMN_ATTRIBUTE_VALUE_ID + ")" +
                ")"

        fun getValues(obj: ItemAttribute): ContentValues {

            val values = ContentValues()
            values.put(Database.COLUMN_ID, obj.id)
            values.put(Database.COLUMN_NAME, obj.name)
            values.put(Database.COLUMN_BARCODE_DIGITS, obj.barcodeDigits)

            return values
        }

        /**
         * Builds one mapping row, so an attribute with several values needs one call per value.
         * Each row carries the attribute's stock-control flag and that value's order.
         */
        fun getMappingValues(obj: MobileItem, attribute: ItemAttribute, value: ItemAttributeValue): ContentValues {

            val values = ContentValues()
            values.put(Database.MAPPING_COLUMN_ITEM_ID, obj.id)
            values.put(Database.MAPPING_COLUMN_ATTRIBUTE_ID, attribute.id)
            values.put(Database.MAPPING_COLUMN_ATTRIBUTE_VALUE_ID, value.id)
            values.put(Database.MAPPING_COLUMN_ORDER, value.order)
            values.put(Database.MAPPING_COLUMN_STOCK_CONTROL, attribute.isStockControl)
            return values
        }

        /**
         * The cursor has to expose the mapping table's stockcontrol column alongside the
         * definition columns. values stays null unless the caller passes a list.
         */
        fun fromCursor(c: Cursor, values: ArrayList<ItemAttributeValue>? = null): ItemAttribute {

            return ItemAttribute(
                c.getIntOrDefault(Database.COLUMN_ID),
                c.getNullableStringOrDefault(Database.COLUMN_NAME),
                c.getIntOrDefault(Database.COLUMN_BARCODE_DIGITS),
                c.getBooleanOrDefault(Database.MAPPING_COLUMN_STOCK_CONTROL),
                values
            )
        }
    }
}
