/*
 * Holds one item of a pizza configuration and maps it to and from a row of pizza_config_items.
 * getValues and fromCursor share the names in Database, and the type field carries one of the
 * codes in Type. As a data class, its equality covers all five properties.
 */
package pt.xd.xdmapi.entities

import android.content.ContentValues
import android.database.Cursor
import pt.xd.xdmapi.extension.getIntOrDefault
import pt.xd.xdmapi.extension.getNullableStringOrDefault

data class MobilePizzaConfigItem(
        var id: Int,
        var itemKeyId: String?,
        var pizzaConfigId: Int,
        var description: String?,
        var type: Int
) {
    companion object {
        /**
         * pizzaconfigid is a plain INTEGER with no foreign key, so the table itself does not link
         * it to pizza_config rows. type defaults to 0, which matches none of the Type codes.
         */
        const val SQL_CREATE_QUERY = "CREATE TABLE IF NOT EXISTS " +
            Database.TABLE_NAME + "(" +
            Database.COLUMN_ID + " INTEGER PRIMARY KEY," +
            Database.COLUMN_ITEM_KEY_ID + " TEXT," +
            Database.COLUMN_PIZZA_CONFIG_ID + " INTEGER DEFAULT 0," +
            Database.COLUMN_DESCRIPTION + " TEXT," +
            Database.COLUMN_TYPE + " INTEGER DEFAULT 0" +
            ")"

        fun getValues(obj: MobilePizzaConfigItem): ContentValues {
            return ContentValues().apply {
                put(Database.COLUMN_ID, obj.id)
                put(Database.COLUMN_ITEM_KEY_ID, obj.itemKeyId)
                put(Database.COLUMN_PIZZA_CONFIG_ID, obj.pizzaConfigId)
                put(Database.COLUMN_DESCRIPTION, obj.description)
                put(Database.COLUMN_TYPE, obj.type)
            }
        }

        fun fromCursor(c: Cursor): MobilePizzaConfigItem {
            return MobilePizzaConfigItem(
                c.getIntOrDefault(Database.COLUMN_ID),
                c.getNullableStringOrDefault(Database.COLUMN_ITEM_KEY_ID),
                c.getIntOrDefault(Database.COLUMN_PIZZA_CONFIG_ID),
                c.getNullableStringOrDefault(Database.COLUMN_DESCRIPTION),
                c.getIntOrDefault(Database.COLUMN_TYPE)
            )
        }
    }

    object Database {
        const val TABLE_NAME = "pizza_config_items"

        const val COLUMN_ID = "_id"
        const val COLUMN_ITEM_KEY_ID = "itemkeyid"
        const val COLUMN_PIZZA_CONFIG_ID = "pizzaconfigid"
        const val COLUMN_DESCRIPTION = "description"
        const val COLUMN_TYPE = "type"
    }

    /**
     * Integer codes for the type column, numbered 1 to 4. They are plain Ints, so nothing checks
     * that type holds one of them.
     */
    class Type {
        companion object {
            const val Sabor = 1
            const val Rebordo = 2
            const val Extra = 3
            const val Comentario = 4
        }
    }
}
