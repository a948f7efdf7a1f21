/*
 * Describes one item line of a menu composition and maps it both to JSON through Gson and to a
 * SQLite row. SQL_CREATE_QUERY builds the table from the names in Database, getValues turns an
 * instance into ContentValues for writing that table, and fromCursor reads the cursor's current
 * row back into an instance. itemRequiredQuantity is outside the constructor, so both directions
 * handle it as a separate step.
 */
package pt.xd.xdmapi.entities

import android.content.ContentValues
import android.database.Cursor
import com.google.gson.annotations.SerializedName
import pt.xd.xdmapi.extension.getBooleanOrDefault
import pt.xd.xdmapi.extension.getDoubleOrDefault
import pt.xd.xdmapi.extension.getIntOrDefault
import pt.xd.xdmapi.extension.getNullableStringOrDefault

/**
 * Gson reads and writes isItemRequired under the key itemRequired.
 */
class MobileMenuComposition(
        var menuId: String?,
        var lineHeader: String?,
        var lineLevel: Int,
        var linePosition: Int,
        var itemId: String?,
        var itemDescription: String?,
        var itemPrice: Double,
        @SerializedName("itemRequired") var isItemRequired: Boolean,
        var itemOrder: Int,
        var lineItems: Int,
        var isFamiN: Boolean,
        var isFamiNZeroPrice: Boolean,
        var isGroupable: Boolean) {

    /**
     * Code that builds an instance directly gets DEFAULT_ITEM_REQUIRED_QUANTITY until this is set.
     */
    @SerializedName("itemRequiredQuantity")
    var itemRequiredQuantity: Int = DEFAULT_ITEM_REQUIRED_QUANTITY

    /**
     * Shared by the create query, getValues and fromCursor, so a rename here reaches all three,
     * but an existing table keeps its old columns because the query uses IF NOT EXISTS.
     */
    object Database {
        const val TABLE_NAME = "menus_compositions"
        const val COLUMN_MENU_ID = "menuid"
        const val COLUMN_LINE_HEADER = "lineheader"
        const val COLUMN_LINE_LEVEL = "linelevel"
        const val COLUMN_LINE_POSITION = "lineposition"
        const val COLUMN_ITEM_ID = "itemid"
        const val COLUMN_ITEM_DESCRIPTION = "itemdescription"
        const val COLUMN_ITEM_PRICE = "itemprice"
        const val COLUMN_ITEM_REQUIRED = "itemrequired"
        const val COLUMN_ITEM_ORDER = "itemorder"
        const val COLUMN_LINE_ITEMS = "lineitems"
        const val COLUMN_IS_FAMI_N = "isfamin"
        const val COLUMN_IS_FAMI_N_ZERO_PRICE = "isfaminzeroprice"
        const val COLUMN_IS_GROUPABLE = "isgroupable"
        const val COLUMN_ITEM_REQUIRED_QUANTITY = "itemrequiredquantity"
    }

    companion object {
        /**
         * Ends with a comma so each use closes one column definition; the last column supplies its
         * own comma before UNIQUE.
         */
        private const val INTEGER_DEFAULT_0 = " INTEGER DEFAULT 0,"
        /**
         * Declared before SQL_CREATE_QUERY, which uses it. It serves as both the column default
         * and the property default, so both paths start at 1.
         */
        const val DEFAULT_ITEM_REQUIRED_QUANTITY = 1
        /**
         * A second row with the same menu id and item id violates UNIQUE, so the insert's conflict
         * handling decides whether it fails, is ignored or replaces the row; SQLite treats NULLs
         * as distinct here, so rows with a null id never conflict.
         */
        const val SQL_CREATE_QUERY = "CREATE TABLE IF NOT EXISTS " +
                Database.TABLE_NAME + "(" +
                Database.COLUMN_MENU_ID + " TEXT," +
                Database.COLUMN_LINE_HEADER + " TEXT," +
                Database.COLUMN_LINE_LEVEL + INTEGER_DEFAULT_0 +
                Database.COLUMN_LINE_POSITION + INTEGER_DEFAULT_0 +
                Database.COLUMN_ITEM_ID + " TEXT," +
                Database.COLUMN_ITEM_DESCRIPTION + " TEXT," +
                Database.COLUMN_ITEM_PRICE + " REAL," +
                Database.COLUMN_ITEM_REQUIRED + INTEGER_DEFAULT_0 +
                Database.COLUMN_ITEM_ORDER + INTEGER_DEFAULT_0 +
                Database.COLUMN_LINE_ITEMS + INTEGER_DEFAULT_0 +
                Database.COLUMN_IS_FAMI_N + INTEGER_DEFAULT_0 +
                Database.COLUMN_IS_FAMI_N_ZERO_PRICE + INTEGER_DEFAULT_0 +
                Database.COLUMN_IS_GROUPABLE + INTEGER_DEFAULT_0 +
                Database.COLUMN_ITEM_REQUIRED_QUANTITY + " INTEGER DEFAULT " + DEFAULT_ITEM_REQUIRED_QUANTITY +
                ",UNIQUE (" + Database.COLUMN_MENU_ID + "," + Database.COLUMN_ITEM_ID + "))"

        /**
         * Every column is filled, so the create query's defaults apply only to rows written some
         * other way; null strings become SQL NULL.
         */
        fun getValues(obj: MobileMenuComposition): ContentValues {
            val values = ContentValues()
            values.put(Database.COLUMN_MENU_ID, obj.menuId)
            values.put(Database.COLUMN_LINE_HEADER, obj.lineHeader)
            values.put(Database.COLUMN_LINE_LEVEL, obj.lineLevel)
            values.put(Database.COLUMN_LINE_POSITION, obj.linePosition)
            values.put(Database.COLUMN_ITEM_ID, obj.itemId)
            values.put(Database.COLUMN_ITEM_DESCRIPTION, obj.itemDescription)
            values.put(Database.COLUMN_ITEM_PRICE, obj.itemPrice)
            // Boolean values are bound as 1 or 0 in these INTEGER columns.
            values.put(Database.COLUMN_ITEM_REQUIRED, obj.isItemRequired)
            values.put(Database.COLUMN_ITEM_ORDER, obj.itemOrder)
            values.put(Database.COLUMN_LINE_ITEMS, obj.lineItems)
            values.put(Database.COLUMN_IS_FAMI_N, obj.isFamiN)
            values.put(Database.COLUMN_IS_FAMI_N_ZERO_PRICE, obj.isFamiNZeroPrice)
            values.put(Database.COLUMN_IS_GROUPABLE, obj.isGroupable)
            values.put(Database.COLUMN_ITEM_REQUIRED_QUANTITY, obj.itemRequiredQuantity)
            return values
        }

        /**
         * Arguments must follow the constructor's parameter order; swapping two of the same type
         * compiles yet mixes the values. The cursor must already be positioned on a row.
         */
        fun fromCursor(c: Cursor): MobileMenuComposition {
            val result = MobileMenuComposition(
                    c.getNullableStringOrDefault(Database.COLUMN_MENU_ID),
                    c.getNullableStringOrDefault(Database.COLUMN_LINE_HEADER),
                    c.getIntOrDefault(Database.COLUMN_LINE_LEVEL),
                    c.getIntOrDefault(Database.COLUMN_LINE_POSITION),
                    c.getNullableStringOrDefault(Database.COLUMN_ITEM_ID),
                    c.getNullableStringOrDefault(Database.COLUMN_ITEM_DESCRIPTION),
                    c.getDoubleOrDefault(Database.COLUMN_ITEM_PRICE),
                    c.getBooleanOrDefault(Database.COLUMN_ITEM_REQUIRED),
                    c.getIntOrDefault(Database.COLUMN_ITEM_ORDER),
                    c.getIntOrDefault(Database.COLUMN_LINE_ITEMS),
                    c.getBooleanOrDefault(Database.COLUMN_IS_FAMI_N),
                    c.getBooleanOrDefault(Database.COLUMN_IS_FAMI_N_ZERO_PRICE),
                    c.getBooleanOrDefault(Database.COLUMN_IS_GROUPABLE)
            )
            // Set afterwards because the constructor takes no quantity, replacing the property
            // default with the stored value.
            result.itemRequiredQuantity = c.getIntOrDefault(Database.COLUMN_ITEM_REQUIRED_QUANTITY)
            return result
        }
    }
}
