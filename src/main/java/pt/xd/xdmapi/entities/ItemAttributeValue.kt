/*
 * Holds one value of an item attribute, with its display order and an optional tag, and maps it to
 * and from a row in a table keyed by the value id and the attribute id together. getValues builds
 * a row from a value plus the attribute that owns it, and fromCursor reads all five columns back.
 */
package pt.xd.xdmapi.entities

import android.content.ContentValues
import android.database.Cursor
import pt.xd.xdmapi.extension.getIntOrDefault
import pt.xd.xdmapi.extension.getNullableStringOrDefault

data class ItemAttributeValue(
    var id: Int,
    var itemAttributeId: Int,
    var value: String?,
    var order: Int,
    var tag: String?
) {
    object Database {
        const val TABLE_NAME = "item_attribute_values"
        const val COLUMN_ID = "_id"
        const val COLUMN_ATTRIBUTE_ID = "attributeid"
        const val COLUMN_VALUE = "value"
        const val COLUMN_ORDER = "attributeorder"
        const val COLUMN_TAG = "tag"
    }

    companion object {
        /**
         * The table has no primary key. Instead, UNIQUE on (_id, attributeid) lets the same value
         * id appear under different attributes but rejects a second row with the same pair.
         */
        const val SQL_CREATE_QUERY = ("CREATE TABLE " +
                Database.TABLE_NAME +
                "(" +
                Database.COLUMN_ID +
                " INTEGER," +
                Database.COLUMN_ATTRIBUTE_ID +
                " INTEGER," +
                Database.COLUMN_VALUE +
                " TEXT," +
                Database.COLUMN_ORDER +
                " INTEGER," +
                Database.COLUMN_TAG +
                " TEXT," +
                "UNIQUE(" +
                Database.COLUMN_ID +
                "," +
                Database.COLUMN_ATTRIBUTE_ID +
                "))")

        /**
         * The attribute id comes from the attribute parameter, not from value.itemAttributeId. For
         * example, a value with itemAttributeId 3 passed with an attribute whose id is 7 is stored
         * with attributeid 7.
         */
        fun getValues(attribute: ItemAttribute, value: ItemAttributeValue): ContentValues {
            val values = ContentValues()
            values.put(Database.COLUMN_ID, value.id)
            values.put(Database.COLUMN_ATTRIBUTE_ID, attribute.id)
            values.put(Database.COLUMN_VALUE, value.value)
            values.put(Database.COLUMN_ORDER, value.order)
            values.put(Database.COLUMN_TAG, value.tag)
            return values
        }

        /**
         * attributeid is read back into itemAttributeId, so a loaded value reports the attribute
         * it was stored under.
         */
        fun fromCursor(c: Cursor): ItemAttributeValue {
            return ItemAttributeValue(
                c.getIntOrDefault(Database.COLUMN_ID),
                c.getIntOrDefault(Database.COLUMN_ATTRIBUTE_ID),
                c.getNullableStringOrDefault(Database.COLUMN_VALUE),
                c.getIntOrDefault(Database.COLUMN_ORDER),
                c.getNullableStringOrDefault(Database.COLUMN_TAG)
            )
        }
    }
}
