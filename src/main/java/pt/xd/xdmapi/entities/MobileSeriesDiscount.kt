/*
 * Holds one series discount and maps it to and from a row of series_discount. fromCursor starts
 * from the empty object and assigns each property by name instead of calling a constructor. Adding
 * a column therefore means changing SQL_CREATE_QUERY, Database, getValues and fromCursor together.
 * The two Boolean flags are stored in INTEGER columns that default to 0.
 */
package pt.xd.xdmapi.entities

import android.content.ContentValues
import android.database.Cursor
import pt.xd.xdmapi.extension.getBooleanOrDefault
import pt.xd.xdmapi.extension.getIntOrDefault

class MobileSeriesDiscount {
    var id: Int = 0
    /**
     * Both series bounds are Int, inferred from their 0 initializers.
     */
    var startSerie = 0
    var endSerie = 0
    var reservedToTables: Boolean = false
    var active = false

    companion object {
        const val SQL_CREATE_QUERY = "CREATE TABLE IF NOT EXISTS " +
            Database.TABLE_NAME + "(" +
            Database.COLUMN_ID + " INTEGER PRIMARY KEY," +
            Database.COLUMN_START_SERIE + " INTEGER DEFAULT 0," +
            Database.COLUMN_END_SERIE + " INTEGER DEFAULT 0," +
            Database.COLUMN_RESERVED_TO_TABLES + " INTEGER DEFAULT 0," +
            Database.COLUMN_ACTIVE + " INTEGER DEFAULT 0" +
            ")"

        fun getValues(obj: MobileSeriesDiscount): ContentValues {
            return ContentValues().apply {
                put(Database.COLUMN_ID, obj.id)
                put(Database.COLUMN_START_SERIE, obj.startSerie)
                put(Database.COLUMN_END_SERIE, obj.endSerie)
                put(Database.COLUMN_RESERVED_TO_TABLES, obj.reservedToTables)
                put(Database.COLUMN_ACTIVE, obj.active)
            }
        }

        /**
         * A property left unassigned here keeps its initializer, 0 or false, so a missing
         * assignment goes unnoticed rather than failing to compile.
         */
        fun fromCursor(c: Cursor): MobileSeriesDiscount {
            val result = MobileSeriesDiscount()
            result.id = c.getIntOrDefault(Database.COLUMN_ID)
            result.startSerie = c.getIntOrDefault(Database.COLUMN_START_SERIE)
            result.endSerie = c.getIntOrDefault(Database.COLUMN_END_SERIE)
            result.reservedToTables = c.getBooleanOrDefault(Database.COLUMN_RESERVED_TO_TABLES)
            result.active = c.getBooleanOrDefault(Database.COLUMN_ACTIVE)
            return result
        }
    }

    object Database {
        const val TABLE_NAME = "series_discount"

        const val COLUMN_ID = "_id"
        const val COLUMN_START_SERIE = "startserie"
        const val COLUMN_END_SERIE = "endserie"
        const val COLUMN_RESERVED_TO_TABLES = "reservedtotables"
        const val COLUMN_ACTIVE = "active"
    }
}
