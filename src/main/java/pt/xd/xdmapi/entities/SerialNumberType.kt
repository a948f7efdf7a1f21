/*
 * Maps a serial number type to and from one row of a SQLite table: its ID, description, movement
 * type and three identifiers, each with a global flag, plus use flags for the second and third
 * identifiers. getValues writes every field into ContentValues keyed by the column names in
 * Database. fromCursor reads them back from the cursor's current row. A new field has to be added
 * to the create query, both methods and Database together.
 */
package pt.xd.xdmapi.entities

import android.content.ContentValues
import android.database.Cursor
import pt.xd.xdmapi.extension.getBooleanOrDefault
import pt.xd.xdmapi.extension.getIntOrDefault
import pt.xd.xdmapi.extension.getNullableStringOrDefault

/**
 * @property id The ID of this SNT.
 * @property description The SNT description.
 */
data class SerialNumberType(
	var id: Int = 0,
	var description: String? = null,
	var movementType: Int = 1,
	var identifier1: String? = null,
	var isIdentifier1Global:Boolean = false,
	var useIdentifier2: Boolean = false,
	var identifier2: String? = null,
	var isIdentifier2Global: Boolean = false,
	var useIdentifier3: Boolean = false,
	var identifier3: String? = null,
	var isIdentifier3Global: Boolean = false
) {

	/**
	 * SQL_CREATE_QUERY has no IF NOT EXISTS clause, so SQLite rejects it if the table already
	 * exists. _id is the INTEGER PRIMARY KEY, so each id can appear in only one row.
	 */
	@Suppress("unused")
	companion object{

		//language=SQLite
		const val SQL_CREATE_QUERY = "CREATE TABLE ${Database.TABLE_NAME}(${Database.COLUMN_ID} INTEGER PRIMARY KEY,${Database.COLUMN_DESCRIPTION} TEXT,${Database.COLUMN_MOVEMENT_TYPE} INTEGER,${Database.COLUMN_IDENTIFIER_1} TEXT,${Database.COLUMN_IDENTIFIER_1_IS_GLOBAL} INTEGER,${Database.COLUMN_USE_IDENTIFIER_2} INTEGER, ${Database.COLUMN_IDENTIFIER_2} TEXT,${Database.COLUMN_IDENTIFIER_2_IS_GLOBAL} INTEGER,${Database.COLUMN_USE_IDENTIFIER_3} INTEGER, ${Database.COLUMN_IDENTIFIER_3} TEXT,${Database.COLUMN_IDENTIFIER_3_IS_GLOBAL} INTEGER)"

		fun getValues(obj: SerialNumberType) = ContentValues().apply {
			// The id is written as given. An object built with the defaults stores 0, and
			// inserting an id that is already in the table conflicts with that row's primary key.
			put(Database.COLUMN_ID, obj.id)
			put(Database.COLUMN_DESCRIPTION, obj.description)
			put(Database.COLUMN_MOVEMENT_TYPE, obj.movementType)
			put(Database.COLUMN_IDENTIFIER_1, obj.identifier1)
			// The Boolean fields go into INTEGER columns, where Android's SQLite binding stores
			// them as 1 or 0.
			put(Database.COLUMN_IDENTIFIER_1_IS_GLOBAL, obj.isIdentifier1Global)
			put(Database.COLUMN_USE_IDENTIFIER_2, obj.useIdentifier2)
			put(Database.COLUMN_IDENTIFIER_2, obj.identifier2)
			put(Database.COLUMN_IDENTIFIER_2_IS_GLOBAL, obj.isIdentifier2Global)
			put(Database.COLUMN_USE_IDENTIFIER_3, obj.useIdentifier3)
			put(Database.COLUMN_IDENTIFIER_3, obj.identifier3)
			put(Database.COLUMN_IDENTIFIER_3_IS_GLOBAL, obj.isIdentifier3Global)
		}

		/**
		 * Arguments are positional, so their order must match the constructor's parameters.
		 * Swapping two Boolean or two String columns here would still compile, but it would load
		 * the values into the wrong fields.
		 */
		fun fromCursor(c: Cursor) = SerialNumberType(
			c.getIntOrDefault(Database.COLUMN_ID),
			c.getNullableStringOrDefault(Database.COLUMN_DESCRIPTION),
			c.getIntOrDefault(Database.COLUMN_MOVEMENT_TYPE),
			c.getNullableStringOrDefault(Database.COLUMN_IDENTIFIER_1),
			c.getBooleanOrDefault(Database.COLUMN_IDENTIFIER_1_IS_GLOBAL),
			c.getBooleanOrDefault(Database.COLUMN_USE_IDENTIFIER_2),
			c.getNullableStringOrDefault(Database.COLUMN_IDENTIFIER_2),
			c.getBooleanOrDefault(Database.COLUMN_IDENTIFIER_2_IS_GLOBAL),
			c.getBooleanOrDefault(Database.COLUMN_USE_IDENTIFIER_3),
			c.getNullableStringOrDefault(Database.COLUMN_IDENTIFIER_3),
			c.getBooleanOrDefault(Database.COLUMN_IDENTIFIER_3_IS_GLOBAL)
		)
	}

	object Database{
		const val TABLE_NAME = "serial_number_type"
		const val COLUMN_ID = "_id"
		const val COLUMN_DESCRIPTION = "description"
		const val COLUMN_MOVEMENT_TYPE = "movementtype"
		const val COLUMN_IDENTIFIER_1 = "identifier1"
		const val COLUMN_IDENTIFIER_1_IS_GLOBAL = "identifier1isglobal"
		const val COLUMN_USE_IDENTIFIER_2 = "useidentifier2"
		const val COLUMN_IDENTIFIER_2 = "identifier2"
		const val COLUMN_IDENTIFIER_2_IS_GLOBAL = "identifier2isglobal"
		const val COLUMN_USE_IDENTIFIER_3 = "useidentifier3"
		const val COLUMN_IDENTIFIER_3 = "identifier3"
		const val COLUMN_IDENTIFIER_3_IS_GLOBAL = "identifier3isglobal"
	}
}
