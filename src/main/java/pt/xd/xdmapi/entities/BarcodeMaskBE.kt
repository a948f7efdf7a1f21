package pt.xd.xdmapi.entities

import android.content.ContentValues
import android.database.Cursor

import pt.xd.xdmapi.extension.getBooleanOrDefault
import pt.xd.xdmapi.extension.getIntOrDefault
import pt.xd.xdmapi.extension.getStringOrDefault

data class BarcodeMaskBE(
    /**
     * id : unique identifier
     */
    var maskId: Int,
    /**
     * This mask name
     */
    var maskName: String,

    /**
     * if more than one mask exists within the same external barcode this is the order of the mask
     * for instance 31{1-4}-{5-7} if the external code contains gtin/sku and quantity
     * for instance 31{1-4} if the external code contains only gtin/sku
     */
    var maskOrder: Int,

    /**
     * the mask example : 31{7-12}-{13-15} for 31prefix 7-12 articlecode , 13-15 quantity
     */
    var mask: String,

    /**
     * is active
     */
    var active: Boolean = true,

    /**
     * does not recognize partial masks, only accepts explicit masks
     */
    var explicitValue: Boolean = false,

    /**
     * valid values are product or batch or weight
     */
    var maskType: Int,


    /**
     * the mask prefix recognizing the external identification
     */
    var prefix: String,

    /**
     * the variable length of the length of barcode
     */
    var variableLength: Int,

    /**
     * whether this mask has check digit
     */
    var useCheckDigit: Boolean
) {
    /**
     * These names are shared by SQL_CREATE_QUERY, getValues and fromCursor. Because the table is
     * created with IF NOT EXISTS, renaming a column does not change a table that already exists.
     */
    object Database {
        const val TABLE_NAME = "barcode_mask"
        const val COLUMN_ID = "_id"
        const val COLUMN_MASK_NAME = "maskname"
        const val COLUMN_MASK_ORDER = "maskorder"
        const val COLUMN_MASK = "mask"
        const val COLUMN_ACTIVE = "active"
        const val COLUMN_EXPLICIT_VALUE = "explicitvalue"
        const val COLUMN_MASK_TYPE = "masktype"
        const val COLUMN_PREFIX = "prefix"
        const val COLUMN_VARIABLE_LENGTH = "variablelength"
        const val COLUMN_USE_CHECK_DIGIT = "usecheckdigit"
    }

    companion object {
        /**
         * IF NOT EXISTS makes reruns harmless. A row inserted without the active column stores 0,
         * unlike the Kotlin default of true.
         */
        const val SQL_CREATE_QUERY = (
            "CREATE TABLE IF NOT EXISTS " + Database.TABLE_NAME + "(" +
                Database.COLUMN_ID + " INTEGER PRIMARY KEY" +
                "," + Database.COLUMN_MASK_NAME + " TEXT" +
                "," + Database.COLUMN_MASK_ORDER + " INTEGER" +
                "," + Database.COLUMN_MASK + " TEXT" +
                "," + Database.COLUMN_ACTIVE + " INTEGER DEFAULT 0" +
                "," + Database.COLUMN_EXPLICIT_VALUE + " INTEGER DEFAULT 0" +
                "," + Database.COLUMN_MASK_TYPE + " INTEGER " +
                "," + Database.COLUMN_PREFIX + " TEXT" +
                "," + Database.COLUMN_VARIABLE_LENGTH + " INTEGER" +
                "," + Database.COLUMN_USE_CHECK_DIGIT + " INTEGER DEFAULT 0" +
                ")"
            )

        /**
         * Includes _id, so inserting a maskId that already exists collides on the primary key.
         * Boolean fields are put as Booleans, which SQLite stores as 1 or 0.
         */
        fun getValues(obj: BarcodeMaskBE): ContentValues {
            val values = ContentValues()
            values.put(Database.COLUMN_ID, obj.maskId)
            values.put(Database.COLUMN_MASK_NAME, obj.maskName)
            values.put(Database.COLUMN_MASK_ORDER, obj.maskOrder)
            values.put(Database.COLUMN_MASK, obj.mask)
            values.put(Database.COLUMN_ACTIVE, obj.active)
            values.put(Database.COLUMN_EXPLICIT_VALUE, obj.explicitValue)
            values.put(Database.COLUMN_MASK_TYPE, obj.maskType)
            values.put(Database.COLUMN_PREFIX, obj.prefix)
            values.put(Database.COLUMN_VARIABLE_LENGTH, obj.variableLength)
            values.put(Database.COLUMN_USE_CHECK_DIGIT, obj.useCheckDigit)
            return values
        }

        /**
         * Columns are looked up by name, so the cursor's column order does not matter. The
         * argument order must match the constructor exactly, from maskId through useCheckDigit. A
         * missing or null column yields whatever the matching OrDefault helper returns.
         */
        fun fromCursor(c: Cursor) = BarcodeMaskBE(
            c.getIntOrDefault(Database.COLUMN_ID),
            c.getStringOrDefault(Database.COLUMN_MASK_NAME),
            c.getIntOrDefault(Database.COLUMN_MASK_ORDER),
            c.getStringOrDefault(Database.COLUMN_MASK),
            c.getBooleanOrDefault(Database.COLUMN_ACTIVE),
            c.getBooleanOrDefault(Database.COLUMN_EXPLICIT_VALUE),
            c.getIntOrDefault(Database.COLUMN_MASK_TYPE),
            c.getStringOrDefault(Database.COLUMN_PREFIX),
            c.getIntOrDefault(Database.COLUMN_VARIABLE_LENGTH),
            c.getBooleanOrDefault(Database.COLUMN_USE_CHECK_DIGIT),
        )
    }
}
