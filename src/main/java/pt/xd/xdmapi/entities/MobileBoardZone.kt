/*
 * Maps a board zone between its in-memory form and a row of the SQLite boards_zones table.
 * getValues flattens an instance into ContentValues keyed by the Database column constants,
 * fromCursor rebuilds one from a cursor row, and the companion's CREATE statement defines the
 * table both use. Column names in all three places must stay identical, or writes and reads will
 * miss columns.
 */
package pt.xd.xdmapi.entities

import android.content.ContentValues
import android.database.Cursor
import pt.xd.xdmapi.extension.getBooleanOrDefault
import pt.xd.xdmapi.extension.getIntOrDefault
import pt.xd.xdmapi.extension.getNullableStringOrDefault

class MobileBoardZone(
	var id: Int,
	var name: String?,
	var priceRange: Int,
	var initialValue: Int,
	var finalValue: Int,
	var authorizedEmployees: String?,
	var autoInsertSDRItem: Boolean = false
) {
	companion object {
		fun getValues(obj: MobileBoardZone): ContentValues {
			val values = ContentValues()

			values.put(Database.COLUMN_ID, obj.id)
			values.put(Database.COLUMN_NAME, obj.name)
			values.put(Database.COLUMN_PRICE_RANGE, obj.priceRange)
			values.put(Database.COLUMN_INITIAL_VALUE, obj.initialValue)
			values.put(Database.COLUMN_FINAL_VALUE, obj.finalValue)
			values.put(Database.COLUMN_AUTHORIZED_EMPLOYEES, obj.authorizedEmployees)
			values.put(Database.COLUMN_AUTO_INSERT_SDR_ITEM, obj.autoInsertSDRItem)

			return values
		}

		/**
		 * Column names here are string literals, not Database constants, so renaming a constant
		 * does not change what this reader looks up.
		 */
		fun fromCursor(c: Cursor) = MobileBoardZone(
			id = c.getIntOrDefault("_id"),
			name = c.getNullableStringOrDefault("name"),
			priceRange = c.getIntOrDefault("pricerange"),
			initialValue = c.getIntOrDefault("initialvalue"),
			finalValue = c.getIntOrDefault("finalvalue"),
			authorizedEmployees = c.getNullableStringOrDefault("authorizedemployees"),
			autoInsertSDRItem = c.getBooleanOrDefault("autoinsertsdritem")
		)

		/**
		 * IF NOT EXISTS lets this run on every start without failing. The DEFAULT 0 means rows
		 * inserted without autoinsertsdritem read back as false.
		 */
		const val SQL_CREATE_QUERY_XD_ORDERS = "CREATE TABLE IF NOT EXISTS boards_zones(" +
				"_id INTEGER PRIMARY KEY," +
				"name TEXT," +
				"pricerange INTEGER," +
				"initialvalue INTEGER," +
				"finalvalue INTEGER," +
				"authorizedemployees TEXT," +
				"autoinsertsdritem INTEGER DEFAULT 0)"
	}

	@Suppress("MemberVisibilityCanBePrivate")
	object Database {
		const val TABLE_NAME = "boards_zones"

		const val COLUMN_ID = "_id"
		const val COLUMN_NAME = "name"
		const val COLUMN_PRICE_RANGE = "pricerange"
		const val COLUMN_INITIAL_VALUE = "initialvalue"
		const val COLUMN_FINAL_VALUE = "finalvalue"
		const val COLUMN_AUTHORIZED_EMPLOYEES = "authorizedemployees"
		const val COLUMN_AUTO_INSERT_SDR_ITEM = "autoinsertsdritem"
	}
}
