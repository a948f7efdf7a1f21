/*
 * Maps a robot's name, ID, secret, region and type to and from one row of a SQLite table whose
 * name and columns are constants in Database. getValues turns an object into ContentValues for
 * writing, and fromCursor rebuilds one from the cursor's current row. SQL_CREATE_QUERY builds the
 * table from the same column names, so the query and both methods stay in step.
 */
package pt.xd.xdmapi.entities

import android.content.ContentValues
import android.database.Cursor
import java.io.Serializable
import pt.xd.xdmapi.extension.getIntOrDefault
import pt.xd.xdmapi.extension.getStringOrDefault
import pt.xd.xdmapi.utils.Enumerator

/**
 * This class describes the robot data stored in the database.
 */
data class RobotConfiguration(
	var deviceName: String,
	var deviceId: String,
	var deviceSecret: String,
	var region: String,
	var deviceType: Enumerator.RobotType
):Serializable{

	@Suppress("unused")
	companion object{

		//language=SQLITE
		const val SQL_CREATE_QUERY = "CREATE TABLE IF NOT EXISTS ${Database.TABLE_NAME}(${Database.COLUMN_DEVICE_NAME} TEXT,${Database.COLUMN_DEVICE_ID} TEXT,${Database.COLUMN_DEVICE_SECRET} TEXT,${Database.COLUMN_REGION} TEXT,${Database.COLUMN_DEVICE_TYPE} INTEGER)"

		fun getValues(obj: RobotConfiguration) = ContentValues().apply {
			put(Database.COLUMN_DEVICE_NAME,obj.deviceName)
			put(Database.COLUMN_DEVICE_ID,obj.deviceId)
			put(Database.COLUMN_DEVICE_SECRET,obj.deviceSecret)
			put(Database.COLUMN_REGION,obj.region)
			// The type is stored as its enum ordinal, and fromCursor indexes values() with that
			// number. Reordering or inserting RobotType constants therefore changes which type old
			// rows load as, and a stored number outside the range throws.
			put(Database.COLUMN_DEVICE_TYPE,obj.deviceType.ordinal)
		}

		fun fromCursor(c: Cursor) = RobotConfiguration(
			c.getStringOrDefault(Database.COLUMN_DEVICE_NAME),
			c.getStringOrDefault(Database.COLUMN_DEVICE_ID),
			c.getStringOrDefault(Database.COLUMN_DEVICE_SECRET),
			c.getStringOrDefault(Database.COLUMN_REGION),
			Enumerator.RobotType.values()[c.getIntOrDefault(Database.COLUMN_DEVICE_TYPE)]
		)
	}

	object Database{
		const val TABLE_NAME = "robot_configuration"

		const val COLUMN_DEVICE_NAME = "device_name"
		const val COLUMN_DEVICE_ID = "device_id"
		const val COLUMN_DEVICE_SECRET = "device_secret"
		const val COLUMN_REGION = "region"
		const val COLUMN_DEVICE_TYPE = "device_type"

	}

}
