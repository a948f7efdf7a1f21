/*
 * Gives a lighter view of a row in the boards table, reusing MobileBoard's column names.
 * fromCursor reads seven of its columns and turns inactive and freeTable into booleans, while
 * getValues writes the same fields back together with a fixed zone id.
 */
package pt.xd.xdmapi.entities

import android.content.ContentValues
import android.database.Cursor
import pt.xd.xdmapi.extension.getBooleanOrDefault
import pt.xd.xdmapi.extension.getIntOrDefault
import pt.xd.xdmapi.extension.getNullableStringOrDefault

data class MobileBoardStatus(var id: Int,
                             var name: String?,
                             var status: Int,
                             var lockDescription: String?,
                             var inactive: Boolean,
                             var freeTable: Boolean,
                             var initialUser: Int) {
    companion object {
        /**
         * Reads the current row; name may be null here, unlike MobileBoard.fromCursor, which uses
         * the non-null string helper.
         */
        fun fromCursor(c: Cursor): MobileBoardStatus {
            return MobileBoardStatus(
                    id = c.getIntOrDefault(MobileBoard.Database.COLUMN_ID),
                    name = c.getNullableStringOrDefault(MobileBoard.Database.COLUMN_NAME),
                    status = c.getIntOrDefault(MobileBoard.Database.COLUMN_STATUS),
                    lockDescription = c.getNullableStringOrDefault(MobileBoard.Database.COLUMN_LOCK_DESCRIPTION),
                    inactive = c.getBooleanOrDefault(MobileBoard.Database.COLUMN_INACTIVE),
                    freeTable = c.getBooleanOrDefault(MobileBoard.Database.COLUMN_FREE_TABLE),
                    initialUser = c.getIntOrDefault(MobileBoard.Database.COLUMN_INITIAL_USER))
        }

        /**
         * The zone id is always -1 because this class carries none; lastuse and autoinsertsdritem
         * are not written, so an insert sets them to 0 through the table defaults and an update
         * leaves them as stored. The booleans are bound as 1 or 0, the same values MobileBoard
         * keeps as Int.
         */
        fun getValues(obj: MobileBoardStatus): ContentValues {
            val values = ContentValues()
            values.put(MobileBoard.Database.COLUMN_ID, obj.id)
            values.put(MobileBoard.Database.COLUMN_STATUS, obj.status)
            values.put(MobileBoard.Database.COLUMN_ZONE_ID, -1)
            values.put(MobileBoard.Database.COLUMN_LOCK_DESCRIPTION, obj.lockDescription)
            values.put(MobileBoard.Database.COLUMN_NAME, obj.name)
            values.put(MobileBoard.Database.COLUMN_INACTIVE, obj.inactive)
            values.put(MobileBoard.Database.COLUMN_FREE_TABLE, obj.freeTable)
            values.put(MobileBoard.Database.COLUMN_INITIAL_USER, obj.initialUser)
            return values
        }
    }
}
