/*
 * Maps a warehouse id and name to and from rows of the warehouses SQLite table. getValues builds
 * the ContentValues for a row, fromCursor rebuilds an object from the cursor's current row, and
 * SQL_CREATE_QUERY creates the table.
 */
package pt.xd.xdmapi.entities

import android.content.ContentValues
import android.database.Cursor
import pt.xd.xdmapi.extension.getIntOrDefault
import pt.xd.xdmapi.extension.getStringOrDefault

data class MobileWarehouse(
    var id: Int,
    var name: String
) {

    object Database {
        const val TABLE_NAME = "warehouses"

        const val COLUMN_ID = "_id"
        const val COLUMN_NAME = "name"
    }

    companion object {
        const val SQL_CREATE_QUERY =
            "CREATE TABLE ${Database.TABLE_NAME}(${Database.COLUMN_ID} INTEGER PRIMARY KEY,${Database.COLUMN_NAME} TEXT);"

        fun getValues(obj: MobileWarehouse): ContentValues {
            val cv = ContentValues()
            cv.put(
                Database.COLUMN_ID,
                obj.id
            )
            cv.put(
                Database.COLUMN_NAME,
                obj.name
            )

            return cv
        }

        fun fromCursor(c: Cursor): MobileWarehouse {
            return MobileWarehouse(
                id = c.getIntOrDefault(
                    Database.COLUMN_ID
                ),
                name = c.getStringOrDefault(
                    Database.COLUMN_NAME
                )
            )
        }
    }
}
