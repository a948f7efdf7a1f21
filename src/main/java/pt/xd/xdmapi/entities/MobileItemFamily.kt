/*
 * Converts rows of the items_families table to and from MobileItemFamily objects. fromCursor reads
 * the current cursor row, getValues fills ContentValues, and SQL_CREATE_QUERY builds the table
 * from the same column constants.
 */
package pt.xd.xdmapi.entities

import android.content.ContentValues
import android.database.Cursor
import pt.xd.xdmapi.extension.getBooleanOrDefault
import pt.xd.xdmapi.extension.getIntOrDefault
import pt.xd.xdmapi.extension.getNullableStringOrDefault

data class MobileItemFamily(
    var id: Int,
    var name: String?,
    var parentId: Int,
    var visible: Boolean,
    var presentationOrder: Int = 0
) {

    object Database {
        const val TABLE_NAME = "items_families"
        const val COLUMN_ID = "_id"
        const val COLUMN_NAME = "name"
        const val COLUMN_PARENT_ID = "parentid"
        const val COLUMN_VISIBLE = "visible"
        const val COLUMN_PRESENTATION_ORDER = "presentationorder"
    }

    companion object {

        const val FAVORITE_ID = Int.MAX_VALUE

        /**
         * IF NOT EXISTS lets this run more than once without error. Rows inserted without parentid
         * or visible get 0 and 1.
         */
        const val SQL_CREATE_QUERY =
            "CREATE TABLE IF NOT EXISTS " + Database.TABLE_NAME + "(" + Database.COLUMN_ID + " INTEGER PRIMARY KEY," +
                    Database.COLUMN_NAME + " TEXT," + Database.COLUMN_PARENT_ID + " INTEGER DEFAULT 0," + Database.COLUMN_VISIBLE + " INTEGER DEFAULT 1," +
                    Database.COLUMN_PRESENTATION_ORDER + " INTEGER DEFAULT 0)"

        /**
         * The cursor must be on a row. id and parentId are both Int, so swapping these positional
         * arguments would compile and silently exchange the values.
         */
        fun fromCursor(c: Cursor): MobileItemFamily {
            return MobileItemFamily(
                c.getIntOrDefault(Database.COLUMN_ID),
                c.getNullableStringOrDefault(Database.COLUMN_NAME),
                c.getIntOrDefault(Database.COLUMN_PARENT_ID),
                c.getBooleanOrDefault(Database.COLUMN_VISIBLE),
                c.getIntOrDefault(Database.COLUMN_PRESENTATION_ORDER)
            )
        }

        fun getValues(obj: MobileItemFamily): ContentValues {
            val values = ContentValues()
            values.put(Database.COLUMN_ID, obj.id)
            values.put(Database.COLUMN_NAME, obj.name)
            values.put(Database.COLUMN_PARENT_ID, obj.parentId)
            // SQLite stores the Boolean in the INTEGER column as 1 or 0, so true matches the
            // column default of 1.
            values.put(Database.COLUMN_VISIBLE, obj.visible)
            values.put(Database.COLUMN_PRESENTATION_ORDER, obj.presentationOrder)
            return values
        }
    }
}
