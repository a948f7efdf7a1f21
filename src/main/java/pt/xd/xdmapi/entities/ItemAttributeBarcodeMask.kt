/*
 * Holds a mask definition (a description, an optional prefix, a variable-length part and a
 * check-digit flag) along with the attribute ids and attribute objects it covers, and maps it to
 * and from one SQLite row. getValues turns an instance into ContentValues and stores the two lists
 * as JSON text. fromCursor rebuilds the instance through the six-argument constructor, so a loaded
 * mask always has non-null lists. The create query, getValues and fromCursor all share the
 * Database column names, so they must change together.
 */
package pt.xd.xdmapi.entities

import android.content.ContentValues
import android.database.Cursor
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import pt.xd.xdmapi.AppLogger
import pt.xd.xdmapi.R
import pt.xd.xdmapi.extension.getIntOrDefault
import pt.xd.xdmapi.extension.getBooleanOrDefault
import pt.xd.xdmapi.extension.getNullableStringOrDefault
import pt.xd.xdmapi.extension.getStringOrDefault

class ItemAttributeBarcodeMask {
    var description: String
    var prefix: String?
    var variableLength: Int
    private var useCheckDigit: Boolean
    /**
     * These two lists stay null unless the five- or six-argument constructor or a direct
     * assignment sets them.
     */
    var idAttributes: ArrayList<Int>? = null
    var attributes: ArrayList<ItemAttribute>? = null

    constructor(
        description: String,
        prefix: String?,
        variableLength: Int,
        useCheckDigit: Boolean
    ) {
        this.description = description
        this.prefix = prefix
        this.variableLength = variableLength
        this.useCheckDigit = useCheckDigit
    }

    constructor(
        description: String,
        prefix: String?,
        variableLength: Int,
        useCheckDigit: Boolean,
        idAttributes: ArrayList<Int>
    ) {
        this.description = description
        this.prefix = prefix
        this.variableLength = variableLength
        this.useCheckDigit = useCheckDigit
        this.idAttributes = idAttributes
    }

    constructor(
        description: String,
        prefix: String?,
        variableLength: Int,
        useCheckDigit: Boolean,
        idAttributes: ArrayList<Int>,
        attributes: ArrayList<ItemAttribute>
    ) {
        this.description = description
        this.prefix = prefix
        this.variableLength = variableLength
        this.useCheckDigit = useCheckDigit
        this.idAttributes = idAttributes
        this.attributes = attributes
    }

    /**
     * Returns the prefix length plus variableLength, but a null prefix or a single-space prefix
     * counts as zero. For example, prefix "20" with variableLength 5 gives 7, while prefix " "
     * with variableLength 5 gives 5.
     */
    val itemKeyLength: Int
        get() = (if (prefix == null || prefix == " ") 0 else prefix!!.length) + variableLength

    fun useCheckDigit(): Boolean = useCheckDigit

    fun setUseCheckDigit(useCheckDigit: Boolean) {
        this.useCheckDigit = useCheckDigit
    }

    /**
     * These column names are shared by SQL_CREATE_QUERY, getValues and fromCursor.
     */
    object Database {
        const val TABLE_NAME = "item_attribute_barcode_masks"
        const val COLUMN_ID = "_id"
        const val COLUMN_DESCRIPTION = "description"
        const val COLUMN_PREFIX = "prefix"
        const val COLUMN_VARIABLE_LENGTH = "variablelength"
        const val COLUMN_USE_CHECK_DIGIT = "usecheckdigit"
        const val COLUMN_ID_ATTRIBUTES = "idattributes"
        const val COLUMN_ATTRIBUTES = "attributes"
    }

    companion object {
        /**
         * Because _id is declared INTEGER PRIMARY KEY, it aliases the SQLite rowid, so SQLite
         * assigns a value when an insert leaves it out.
         */
        const val SQL_CREATE_QUERY = ("CREATE TABLE " +
                Database.TABLE_NAME +
                "(" +
                Database.COLUMN_ID +
                " INTEGER PRIMARY KEY," +
                Database.COLUMN_DESCRIPTION +
                " TEXT," +
                Database.COLUMN_PREFIX +
                " TEXT," +
                Database.COLUMN_VARIABLE_LENGTH +
                " INTEGER," +
                Database.COLUMN_USE_CHECK_DIGIT +
                " INTEGER," +
                Database.COLUMN_ID_ATTRIBUTES +
                " TEXT," +
                Database.COLUMN_ATTRIBUTES +
                " TEXT)")

        /**
         * _id is not written, so a new row gets its id from SQLite. The Boolean flag goes into an
         * INTEGER column, and both lists are written as JSON text.
         */
        fun getValues(obj: ItemAttributeBarcodeMask): ContentValues {
            val values = ContentValues()
            values.put(Database.COLUMN_DESCRIPTION, obj.description)
            values.put(Database.COLUMN_PREFIX, obj.prefix)
            values.put(Database.COLUMN_VARIABLE_LENGTH, obj.variableLength)
            values.put(Database.COLUMN_USE_CHECK_DIGIT, obj.useCheckDigit())
            values.put(Database.COLUMN_ID_ATTRIBUTES, Gson().toJson(obj.idAttributes))
            values.put(Database.COLUMN_ATTRIBUTES, Gson().toJson(obj.attributes))
            return values
        }

        /**
         * _id is not read, so the rebuilt object carries no row id. Both lists come from
         * parseJsonArrayColumn, which returns an empty list instead of null.
         */
        fun fromCursor(c: Cursor): ItemAttributeBarcodeMask {
            return ItemAttributeBarcodeMask(
                c.getStringOrDefault(Database.COLUMN_DESCRIPTION),
                c.getNullableStringOrDefault(Database.COLUMN_PREFIX),
                c.getIntOrDefault(Database.COLUMN_VARIABLE_LENGTH),
                c.getBooleanOrDefault(Database.COLUMN_USE_CHECK_DIGIT),
                parseJsonArrayColumn<Int>(c, Database.COLUMN_ID_ATTRIBUTES),
                parseJsonArrayColumn<ItemAttribute>(c, Database.COLUMN_ATTRIBUTES)
            )
        }

        // Reads a JSON array column; a missing column, empty value or unparsable JSON yields an empty list
        private inline fun <reified T> parseJsonArrayColumn(c: Cursor, column: String): ArrayList<T> {
            // getColumnIndex returns -1 when the cursor's projection lacks the column.
            val columnIndex = c.getColumnIndex(column)
            if (columnIndex == -1) {
                return ArrayList()
            }
            val json = c.getString(columnIndex)
            if (json.isNullOrEmpty()) {
                return ArrayList()
            }
            return try {
                // The reified T inside the TypeToken keeps the element type, so Gson builds
                // ItemAttribute objects and not generic maps. The !! turns a JSON null into an
                // exception, which the catch below handles.
                Gson().fromJson<ArrayList<T>>(json, object : TypeToken<ArrayList<T>>() {}.type)!!
            } catch (e: Exception) {
                AppLogger.logError(R.string.unexpected_error_converting_database_column, *arrayOf<Any>(column), throwable = e)
                ArrayList()
            }
        }
    }
}
