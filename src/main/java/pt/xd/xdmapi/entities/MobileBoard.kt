/*
 * Describes a board and how it is stored in the boards SQLite table. A board is built either from
 * its four core values, with the remaining state left at zero, false or null, or through the full
 * constructor that fromCursor uses to rebuild a row. getValues goes the other way for writes, and
 * Status lists the integer codes kept in the status field.
 */
package pt.xd.xdmapi.entities

import android.content.ContentValues
import android.database.Cursor
import pt.xd.xdmapi.extension.getBooleanOrDefault
import pt.xd.xdmapi.extension.getIntOrDefault
import pt.xd.xdmapi.extension.getLongOrDefault
import pt.xd.xdmapi.extension.getNullableStringOrDefault
import pt.xd.xdmapi.extension.getStringOrDefault

class MobileBoard(var id: Int, var name: String?, var lastUse: Long, var zoneId: Int) {
    var status: Int = 0
    var inactive: Int = 0
    var freeTable: Int = 0
    var initialUser: Int = 0
    var lockDescription: String? = null
    var autoInsertSDRItem: Boolean = false

    /**
     * Passes the four core values to the primary constructor, then assigns the rest; name is
     * non-null here, unlike in the primary constructor.
     */
    constructor(id: Int, name: String, lastUse: Long, zoneId: Int, status: Int, inactive: Int, freeTable: Int, initialUser: Int, lockDescription: String?, autoInsertSDRItem: Boolean) : this(id, name, lastUse, zoneId) {
        this.status = status
        this.inactive = inactive
        this.freeTable = freeTable
        this.initialUser = initialUser
        this.lockDescription = lockDescription
        this.autoInsertSDRItem = autoInsertSDRItem
    }

    object Database {
        const val TABLE_NAME = "boards"
        const val COLUMN_ID = "_id"
        const val COLUMN_NAME = "name"
        const val COLUMN_ZONE_ID = "zoneid"
        const val COLUMN_LAST_USE = "lastuse"
        const val COLUMN_STATUS = "status"
        const val COLUMN_FREE_TABLE = "freetable"
        const val COLUMN_INACTIVE = "inactive"
        const val COLUMN_INITIAL_USER = "initialuser"
        const val COLUMN_LOCK_DESCRIPTION = "lockdescription"
        const val COLUMN_AUTO_INSERT_SDR_ITEM = "autoinsertsdritem"
    }

    companion object {
        /**
         * IF NOT EXISTS lets this statement run against a database that already has the table
         * without failing; _id as INTEGER PRIMARY KEY is SQLite's rowid alias, and the DEFAULT 0
         * clauses fill any column an insert leaves out.
         */
        val SQL_CREATE_TABLE = """CREATE TABLE IF NOT EXISTS ${Database.TABLE_NAME}(
            ${Database.COLUMN_ID} INTEGER PRIMARY KEY,
            ${Database.COLUMN_NAME} TEXT,
            ${Database.COLUMN_LAST_USE} INTEGER DEFAULT 0,
            ${Database.COLUMN_ZONE_ID} INTEGER DEFAULT 0,
            ${Database.COLUMN_STATUS} INTEGER DEFAULT 0,
            ${Database.COLUMN_LOCK_DESCRIPTION} TEXT,
            ${Database.COLUMN_INACTIVE} INTEGER DEFAULT 0,
            ${Database.COLUMN_FREE_TABLE} INTEGER DEFAULT 0,
            ${Database.COLUMN_INITIAL_USER} INTEGER DEFAULT 0,
            ${Database.COLUMN_AUTO_INSERT_SDR_ITEM} INTEGER DEFAULT 0)"""

        /**
         * Writes only id, name, lastUse, zoneId, status and autoInsertSDRItem, so an insert leaves
         * inactive, freeTable and initialUser at 0 and lockDescription null, while an update keeps
         * their stored values; Android binds the Boolean as 1 or 0.
         */
        fun getValues(obj: MobileBoard): ContentValues {
            val values = ContentValues()
            values.put(Database.COLUMN_ID, obj.id)
            values.put(Database.COLUMN_NAME, obj.name)
            values.put(Database.COLUMN_LAST_USE, obj.lastUse)
            values.put(Database.COLUMN_ZONE_ID, obj.zoneId)
            values.put(Database.COLUMN_STATUS, obj.status)
            values.put(Database.COLUMN_AUTO_INSERT_SDR_ITEM, obj.autoInsertSDRItem)
            return values
        }

        /**
         * Reads the cursor's current row by column name and passes all ten values to the full
         * constructor.
         */
        fun fromCursor(c: Cursor): MobileBoard {
            return MobileBoard(
                    id = c.getIntOrDefault(Database.COLUMN_ID),
                    name = c.getStringOrDefault(Database.COLUMN_NAME),
                    lastUse = c.getLongOrDefault(Database.COLUMN_LAST_USE),
                    zoneId = c.getIntOrDefault(Database.COLUMN_ZONE_ID),
                    status = c.getIntOrDefault(Database.COLUMN_STATUS),
                    inactive = c.getIntOrDefault(Database.COLUMN_INACTIVE),
                    freeTable = c.getIntOrDefault(Database.COLUMN_FREE_TABLE),
                    initialUser = c.getIntOrDefault(Database.COLUMN_INITIAL_USER),
                    lockDescription = c.getNullableStringOrDefault(Database.COLUMN_LOCK_DESCRIPTION),
                    autoInsertSDRItem = c.getBooleanOrDefault(Database.COLUMN_AUTO_INSERT_SDR_ITEM))
        }
    }

    /**
     * Integer codes for the status field and column, from 0 to 4; status starts at 0, NeverOpened,
     * both on a new object and through the table default.
     */
    class Status {
        companion object {
            const val NeverOpened = 0
            const val WithMovement = 1
            const val Closed = 2
            const val SubTotal = 3
            const val Activated = 4
        }
    }
}
