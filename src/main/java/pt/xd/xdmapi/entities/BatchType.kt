/*
 * Batch type entity kept in SQLite: getValues flattens it to ContentValues for writes, and
 * fromCursor rebuilds it from a row. The date flags are not constructor parameters, so fromCursor
 * builds the object first and then sets them through setters. isCompatibleWith decides whether the
 * type fits a MobileDocument by comparing the document type with the movement direction.
 */
package pt.xd.xdmapi.entities

import android.content.ContentValues
import android.database.Cursor

import java.io.Serializable

import pt.xd.xdmapi.extension.getBooleanOrDefault
import pt.xd.xdmapi.extension.getIntOrDefault
import pt.xd.xdmapi.extension.getNullableStringOrDefault

/**
 * Serializable, so the private flag fields are serialized along with the constructor properties.
 */
class BatchType(
    var id: Int,
    var description: String?,
    val movementType: Int
) :
    Serializable {
    object Database {
        const val TABLE_NAME = "batch_type"

        const val COLUMN_ID = "_id"
        const val COLUMN_DESCRIPTION = "description"
        const val COLUMN_HAS_EXPIRATION_DATE = "hasexpirationdate"
        const val COLUMN_HAS_PRODUCTION_DATE = "hasproductiondate"
        const val COLUMN_MINIMUM_EXPIRATION_DAYS_ID = "minimumexpirationdays"
        const val COLUMN_MOVEMENT_TYPE = "movementtype"
    }

    private var hasExpirationDate = false
    private var hasProductionDate = false
    private var movementSuggestion = 0
    private var minimumExpirationDays = 0

    fun setHasExpirationDate(expirationDate: Boolean) {
        this.hasExpirationDate = expirationDate
    }

    fun setHasProductionDate(productionDate: Boolean) {
        this.hasProductionDate = productionDate
    }

    fun hasExpirationDate(): Boolean {
        return hasExpirationDate
    }

    fun hasProductionDate(): Boolean {
        return hasProductionDate
    }

    fun isCompatibleWith(document: MobileDocument): Boolean {
        // Document type 0 or an EntryAndExit movement matches anything; for example, type 0 with
        // Exit returns true.
        return if (document.type == 0 || movementType == ItemMovementType.EntryAndExit) {
            true
        } else if (document.type == 2 && movementType == ItemMovementType.Entry) {
            true
        } else {
            // Remaining pairs are type 2 with Entry and type 1 with Exit; for example, type 1 with
            // Entry, or any other type such as 3, returns false.
            document.type == 1 && movementType == ItemMovementType.Exit
        }
    }

    object ItemMovementType {
        const val Entry = 1
        const val Exit = 2
        const val EntryAndExit = 3
    }

    companion object {
        /**
         * Has no IF NOT EXISTS clause, so executing it when the table already exists throws an
         * SQLException.
         */
        const val SQL_CREATE_QUERY = (
            "CREATE TABLE " + Database.TABLE_NAME + "(" +
                Database.COLUMN_ID + " INTEGER PRIMARY KEY" +
                "," + Database.COLUMN_DESCRIPTION + " TEXT" +
                "," + Database.COLUMN_HAS_EXPIRATION_DATE + " INTEGER" +
                "," + Database.COLUMN_HAS_PRODUCTION_DATE + " INTEGER" +
                "," + Database.COLUMN_MINIMUM_EXPIRATION_DAYS_ID + " INTEGER" +
                "," + Database.COLUMN_MOVEMENT_TYPE + " INTEGER" +
                ")"
            )

        fun getValues(obj: BatchType): ContentValues {
            val values = ContentValues()
            values.put(Database.COLUMN_ID, obj.id)
            values.put(Database.COLUMN_DESCRIPTION, obj.description)
            // The flags are put as Boolean values, which SQLite stores in these INTEGER columns as
            // 1 or 0.
            values.put(Database.COLUMN_HAS_EXPIRATION_DATE, obj.hasExpirationDate())
            values.put(Database.COLUMN_HAS_PRODUCTION_DATE, obj.hasProductionDate())
            values.put(Database.COLUMN_MINIMUM_EXPIRATION_DAYS_ID, obj.minimumExpirationDays)
            values.put(Database.COLUMN_MOVEMENT_TYPE, obj.movementType)
            return values
        }

        fun fromCursor(c: Cursor): BatchType {
            val btype = BatchType(
                c.getIntOrDefault(Database.COLUMN_ID),
                c.getNullableStringOrDefault(Database.COLUMN_DESCRIPTION),
                c.getIntOrDefault(Database.COLUMN_MOVEMENT_TYPE)
            )
            // Set after construction because the date flags are not constructor parameters.
            btype.setHasExpirationDate(c.getBooleanOrDefault(Database.COLUMN_HAS_EXPIRATION_DATE))
            btype.setHasProductionDate(c.getBooleanOrDefault(Database.COLUMN_HAS_PRODUCTION_DATE))
            return btype
        }
    }
}
