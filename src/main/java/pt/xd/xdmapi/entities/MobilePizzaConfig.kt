/*
 * Holds one pizza configuration and maps it to and from a row of pizza_config. Values come in
 * through the full constructor, or by setting properties after the empty constructor. getValues
 * turns them into ContentValues keyed by the Database column names, and fromCursor rebuilds an
 * object from the current cursor row by those same names. The schema in SQL_CREATE_QUERY, the keys
 * in getValues and the reads in fromCursor must all list the same columns for a value to survive a
 * write and a read back.
 */
package pt.xd.xdmapi.entities

import android.content.ContentValues
import android.database.Cursor
import pt.xd.xdmapi.extension.getBooleanOrDefault
import pt.xd.xdmapi.extension.getDoubleOrDefault
import pt.xd.xdmapi.extension.getIntOrDefault
import pt.xd.xdmapi.extension.getStringOrDefault

class MobilePizzaConfig {
    var id: Int = 0
    /**
     * The property is nullable, but the full constructor takes a non-null String, so it can be
     * null only through the empty constructor or a later assignment.
     */
    var itemKeyId: String? = null
    var numberItems: Int = 0
    var minimumPrice: Double = 0.0
    var maximumItems: Int = 0
    var numberFreeItems: Int = 0
    var numberFreeIngredients: Int = 0
    var groupIdForObservations: Int = 0
    var pvpForObservations: Int = 0
    var closeAfterFlavor: Boolean = false

    /**
     * Parameters are positional, and eight of them are Int or Double, so swapping two of them in a
     * call still compiles. fromCursor passes them in this same order.
     */
    constructor(
            id: Int,
            itemKeyId: String,
            numberItems: Int,
            minimumPrice: Double,
            maximumItems: Int,
            numberFreeItems: Int,
            numberFreeIngredients: Int,
            groupIdForObservations: Int,
            pvpForObservations: Int,
            closeAfterFlavor: Boolean
    ) {
        this.id = id
        this.itemKeyId = itemKeyId
        this.numberItems = numberItems
        this.minimumPrice = minimumPrice
        this.maximumItems = maximumItems
        this.numberFreeItems = numberFreeItems
        this.numberFreeIngredients = numberFreeIngredients
        this.groupIdForObservations = groupIdForObservations
        this.pvpForObservations = pvpForObservations
        this.closeAfterFlavor = closeAfterFlavor
    }

    /**
     * Leaves every property at its initializer: zeros, a null itemKeyId and false.
     */
    constructor()

    companion object {
        // Every part is const, so this compiles to a single literal. minimumprice is the only REAL
        // column, and the Boolean closeafterflavor is held in an INTEGER column that defaults to
        // 0.
        const val SQL_CREATE_QUERY = "CREATE TABLE IF NOT EXISTS " +
            Database.TABLE_NAME + "(" +
            Database.COLUMN_ID + " INTEGER PRIMARY KEY," +
            Database.COLUMN_ITEM_KEY_ID + " TEXT," +
            Database.COLUMN_NUMBER_ITEMS + " INTEGER DEFAULT 0," +
            Database.COLUMN_MINIMUM_PRICE + " REAL," +
            Database.COLUMN_MAXIMUM_ITEMS + " INTEGER DEFAULT 0," +
            Database.COLUMN_NUMBER_FREE_ITEMS + " INTEGER DEFAULT 0," +
            Database.COLUMN_NUMBER_FREE_INGREDIENTS + " INTEGER DEFAULT 0," +
            Database.COLUMN_GROUP_IP_FOR_OBSERVATIONS + " INTEGER DEFAULT 0," +
            Database.COLUMN_PVP_FOR_OBSERVATIONS + " INTEGER DEFAULT 0," +
            Database.COLUMN_CLOSE_AFTER_FLAVOR + " INTEGER DEFAULT 0" +
            ")"

        fun getValues(obj: MobilePizzaConfig): ContentValues {
            return ContentValues().apply {
                put(Database.COLUMN_ID, obj.id)
                // A null itemKeyId is written as SQL NULL.
                put(Database.COLUMN_ITEM_KEY_ID, obj.itemKeyId)
                put(Database.COLUMN_NUMBER_ITEMS, obj.numberItems)
                put(Database.COLUMN_MINIMUM_PRICE, obj.minimumPrice)
                put(Database.COLUMN_MAXIMUM_ITEMS, obj.maximumItems)
                put(Database.COLUMN_NUMBER_FREE_ITEMS, obj.numberFreeItems)
                put(Database.COLUMN_NUMBER_FREE_INGREDIENTS, obj.numberFreeIngredients)
                put(Database.COLUMN_GROUP_IP_FOR_OBSERVATIONS, obj.groupIdForObservations)
                put(Database.COLUMN_PVP_FOR_OBSERVATIONS, obj.pvpForObservations)
                put(Database.COLUMN_CLOSE_AFTER_FLAVOR, obj.closeAfterFlavor)
            }
        }
        // Reads by column name rather than position. itemKeyId goes through getStringOrDefault
        // instead of the nullable variant, because the full constructor requires a non-null
        // String.
        fun fromCursor(c: Cursor):MobilePizzaConfig {
            return MobilePizzaConfig(
                c.getIntOrDefault(Database.COLUMN_ID),
                c.getStringOrDefault(Database.COLUMN_ITEM_KEY_ID),
                c.getIntOrDefault(Database.COLUMN_NUMBER_ITEMS),
                c.getDoubleOrDefault(Database.COLUMN_MINIMUM_PRICE),
                c.getIntOrDefault(Database.COLUMN_MAXIMUM_ITEMS),
                c.getIntOrDefault(Database.COLUMN_NUMBER_FREE_ITEMS),
                c.getIntOrDefault(Database.COLUMN_NUMBER_FREE_INGREDIENTS),
                c.getIntOrDefault(Database.COLUMN_GROUP_IP_FOR_OBSERVATIONS),
                c.getIntOrDefault(Database.COLUMN_PVP_FOR_OBSERVATIONS),
                c.getBooleanOrDefault(Database.COLUMN_CLOSE_AFTER_FLAVOR)
            )
        }
    }

    object Database {
        const val TABLE_NAME = "pizza_config"

        const val COLUMN_ID = "_id"
        const val COLUMN_ITEM_KEY_ID = "itemkeyid"
        const val COLUMN_NUMBER_ITEMS = "numberitems"
        const val COLUMN_MINIMUM_PRICE = "minimumprice"
        const val COLUMN_MAXIMUM_ITEMS = "maximumitems"
        const val COLUMN_NUMBER_FREE_ITEMS = "numberfreeitems"
        const val COLUMN_NUMBER_FREE_INGREDIENTS = "numberfreeingredients"
        const val COLUMN_GROUP_IP_FOR_OBSERVATIONS = "groupidforobservations"
        const val COLUMN_PVP_FOR_OBSERVATIONS = "pvpforobservations"
        const val COLUMN_CLOSE_AFTER_FLAVOR = "closeafterflavor"
    }
}
