/*
 * Maps a serial-number record for an item to and from the item_serial_number SQLite table. The
 * companion holds the CREATE TABLE text and two converters: getValues flattens an instance into
 * ContentValues for an insert or update, and fromCursor rebuilds one from the cursor's current
 * row. Both use the column names in Database, so a new column has to be added to the schema,
 * getValues and fromCursor together.
 */
package pt.xd.xdmapi.entities

import android.content.ContentValues
import android.database.Cursor
import java.io.Serializable
import pt.xd.xdmapi.extension.getBooleanOrDefault
import pt.xd.xdmapi.extension.getIntOrDefault
import pt.xd.xdmapi.extension.getNullableStringOrDefault

/**
 * Several fields are private vals, so they can only be set through the constructor or fromCursor;
 * serialNumberType has no column, so an instance read back through fromCursor always carries null
 * there.
 */
data class ItemSerialNumber(
        var itemKeyId: String? = null,
        private val guid: String? = null,
        var identifier1: String? = null,
        var identifier2: String? = null,
        var identifier3: String? = null,
        private val serialNumberType: SerialNumberType? = null,
        private val attributeCode: String? = null,
        private val batchGuid: String? = null,
        private val availableQuantity: Int = 0,
        private val isNew: Boolean = false
) : Serializable {
    object Database {
        const val TABLE_NAME = "item_serial_number"
        const val COLUMN_ITEM_KEY_ID = "itemkeyid"
        const val COLUMN_GUID = "guid"
        const val COLUMN_IDENTIFIER1 = "identifier1"
        const val COLUMN_IDENTIFIER2 = "identifier2"
        const val COLUMN_IDENTIFIER3 = "identifier3"
        const val COLUMN_ATTRIBUTE_CODE = "attributecode"
        const val COLUMN_BATCH_GUID = "batchguid"
        const val COLUMN_AVAILABLE_QTY = "availablequantity"
        const val COLUMN_IS_NEW = "isnew"
    }

    companion object {
        /**
         * guid is the primary key, so inserting a second row with the same non-null guid fails
         * unless the insert uses a conflict strategy; isnew is an INTEGER column that holds 0 or
         * 1.
         */
        const val SQL_CREATE_QUERY = "CREATE TABLE ${Database.TABLE_NAME}(" +
                "${Database.COLUMN_GUID} TEXT PRIMARY KEY," +
                "${Database.COLUMN_ITEM_KEY_ID} TEXT," +
                "${Database.COLUMN_IDENTIFIER1} TEXT," +
                "${Database.COLUMN_IDENTIFIER2} TEXT," +
                "${Database.COLUMN_IDENTIFIER3} TEXT," +
                "${Database.COLUMN_ATTRIBUTE_CODE} TEXT," +
                "${Database.COLUMN_BATCH_GUID} TEXT," +
                "${Database.COLUMN_AVAILABLE_QTY} INTEGER," +
                "${Database.COLUMN_IS_NEW} INTEGER)"

        /**
         * Puts every persisted field, nulls included, so an update with these values overwrites
         * every column; isNew becomes 1 for true and 0 for false to match the INTEGER column.
         */
        fun getValues(obj: ItemSerialNumber): ContentValues {
            val values = ContentValues()
            values.put(Database.COLUMN_GUID, obj.guid)
            values.put(Database.COLUMN_ITEM_KEY_ID, obj.itemKeyId)
            values.put(Database.COLUMN_IDENTIFIER1, obj.identifier1)
            values.put(Database.COLUMN_IDENTIFIER2, obj.identifier2)
            values.put(Database.COLUMN_IDENTIFIER3, obj.identifier3)
            values.put(Database.COLUMN_ATTRIBUTE_CODE, obj.attributeCode)
            values.put(Database.COLUMN_BATCH_GUID, obj.batchGuid)
            values.put(Database.COLUMN_AVAILABLE_QTY, obj.availableQuantity)
            values.put(Database.COLUMN_IS_NEW, if (obj.isNew) 1 else 0)
            return values
        }

        /**
         * Reads the row the cursor currently points at, so the caller must move it onto a row
         * first; each column is looked up by its Database name, and isnew is read back through the
         * boolean helper as the counterpart of the 1 or 0 that getValues writes.
         */
        fun fromCursor(c: Cursor): ItemSerialNumber {
            return ItemSerialNumber(
                    itemKeyId = c.getNullableStringOrDefault(Database.COLUMN_ITEM_KEY_ID),
                    guid = c.getNullableStringOrDefault(Database.COLUMN_GUID),
                    identifier1 = c.getNullableStringOrDefault(Database.COLUMN_IDENTIFIER1),
                    identifier2 = c.getNullableStringOrDefault(Database.COLUMN_IDENTIFIER2),
                    identifier3 = c.getNullableStringOrDefault(Database.COLUMN_IDENTIFIER3),
                    attributeCode = c.getNullableStringOrDefault(Database.COLUMN_ATTRIBUTE_CODE),
                    batchGuid = c.getNullableStringOrDefault(Database.COLUMN_BATCH_GUID),
                    availableQuantity = c.getIntOrDefault(Database.COLUMN_AVAILABLE_QTY),
                    isNew = c.getBooleanOrDefault(Database.COLUMN_IS_NEW)
            )
        }
    }
}
