/*
 * Maps one row of the interventions table to a mutable object. Database holds the table, column
 * and index names. fromCursor reads each of those columns through the OrDefault cursor extensions
 * and hands the values, by position, to the full constructor, which copies them into the fields.
 * The empty primary constructor leaves every field at its default, so an object can also be built
 * blank and filled through its setters.
 */
package pt.xd.xdmapi.entities

import android.database.Cursor
import pt.xd.xdmapi.extension.getBooleanOrDefault
import pt.xd.xdmapi.extension.getDoubleOrDefault
import pt.xd.xdmapi.extension.getIntOrDefault
import pt.xd.xdmapi.extension.getLongOrDefault
import pt.xd.xdmapi.extension.getStringOrDefault

class MobileIntervention() {
    var id: Int = 0
    /**
     * The string fields are null only on objects built with the empty constructor. The full
     * constructor takes non-null strings, so objects from it or from fromCursor always hold a
     * string in each of them.
     */
    var guid: String? = null
    var serviceOrderGuid: String? = null
    var serviceOrderNumber: Int = 0
    var serviceOrderSerie: Int = 0
    var type : String? = null
    var description : String? = null
    var status : String? = null
    var userId: Int = 0
    var equipmentId: Int = 0
    var entityKeyId : String? = null
    /**
     * These three timestamps are Long values that start at 0 until set. Their unit is not fixed
     * here, so callers must agree on it.
     */
    var estimatedConclusion : Long = 0
    var openingTime : Long = 0
    var closureTime : Long = 0
    /**
     * The two durations are Double and are read with getDoubleOrDefault, unlike the Long
     * timestamps above.
     */
    var discountTime : Double = 0.0
    var commuteTime : Double = 0.0
    var problem : String? = null
    var solution : String? = null
    /**
     * Each flag carries an is prefix, but the matching constructor parameter and column constant
     * drop it (concluded, urgent, external, changed). Keep all three in step when adding a flag.
     */
    var isConcluded : Boolean = false
    var isUrgent : Boolean = false
    var isExternal : Boolean = false
    var isChanged : Boolean = false

    /**
     * Parameter order is part of the contract, because fromCursor passes its arguments by position
     * rather than by name.
     */
    constructor(id: Int,
                guid: String,
                serviceOrderGuid: String,
                serviceOrderNumber: Int,
                serviceOrderSerie: Int,
                type: String,
                description: String,
                status: String,
                userId: Int,
                equipmentId: Int,
                entityKeyId: String,
                estimatedConclusion: Long,
                openingTime: Long,
                closureTime: Long,
                discountTime: Double,
                commuteTime: Double,
                problem: String,
                solution: String,
                concluded: Boolean,
                urgent: Boolean,
                external: Boolean,
                changed: Boolean) : this() {
        this.id = id
        this.guid = guid
        this.serviceOrderGuid = serviceOrderGuid
        this.serviceOrderNumber = serviceOrderNumber
        this.serviceOrderSerie = serviceOrderSerie
        this.type = type
        this.description = description
        this.status = status
        this.userId = userId
        this.equipmentId = equipmentId
        this.entityKeyId = entityKeyId
        this.estimatedConclusion = estimatedConclusion
        this.openingTime = openingTime
        this.closureTime = closureTime
        this.discountTime = discountTime
        this.commuteTime = commuteTime
        this.problem = problem
        this.solution = solution
        this.isConcluded = concluded
        this.isUrgent = urgent
        this.isExternal = external
        this.isChanged = changed
    }

    companion object {
        /**
         * The caller must move the cursor to a valid row before calling this, since it reads
         * whichever row the cursor currently points at. Because arguments are positional, swapping
         * two same-typed constructor parameters, such as problem and solution or openingTime and
         * closureTime, would still compile and silently put each column into the other field.
         */
        fun fromCursor(c: Cursor): MobileIntervention {
            return MobileIntervention(c.getIntOrDefault(Database.COLUMN_ID),
                    c.getStringOrDefault(Database.COLUMN_GUID),
                    c.getStringOrDefault(Database.COLUMN_SERVICE_ORDER_GUID),
                    c.getIntOrDefault(Database.COLUMN_SERVICE_ORDER_NUMBER),
                    c.getIntOrDefault(Database.COLUMN_SERVICE_ORDER_SERIE),
                    c.getStringOrDefault(Database.COLUMN_TYPE), c.getStringOrDefault(Database.COLUMN_DESCRIPTION),
                    c.getStringOrDefault(Database.COLUMN_STATUS),
                    c.getIntOrDefault(Database.COLUMN_USER_ID), c.getIntOrDefault(Database.COLUMN_EQUIPMENT_ID),
                    c.getStringOrDefault(Database.COLUMN_ENTITY_KEY_ID), c.getLongOrDefault(Database.COLUMN_ESTIMATED_CONCLUSION),
                    c.getLongOrDefault(Database.COLUMN_OPENING_TIME), c.getLongOrDefault(Database.COLUMN_CLOSURE_TIME),
                    c.getDoubleOrDefault(Database.COLUMN_DISCOUNT_TIME), c.getDoubleOrDefault(Database.COLUMN_COMMUTE_TIME),
                    c.getStringOrDefault(Database.COLUMN_PROBLEM), c.getStringOrDefault(Database.COLUMN_SOLUTION),
                    c.getBooleanOrDefault(Database.COLUMN_CONCLUDED), c.getBooleanOrDefault(Database.COLUMN_URGENT),
                    c.getBooleanOrDefault(Database.COLUMN_EXTERNAL), c.getBooleanOrDefault(Database.COLUMN_CHANGED))
        }
    }

    /**
     * fromCursor reads columns under these exact strings, so changing a constant's value also
     * needs a matching change to the stored schema.
     */
    object Database {
        const val TABLE_NAME = "interventions"
        const val COLUMN_ID = "_id"
        const val COLUMN_GUID = "guid"
        const val COLUMN_SERVICE_ORDER_GUID = "serviceorderguid"
        const val COLUMN_SERVICE_ORDER_NUMBER = "serviceordernumber"
        const val COLUMN_SERVICE_ORDER_SERIE = "serviceorderserie"
        const val COLUMN_TYPE = "type"
        const val COLUMN_DESCRIPTION = "description"
        const val COLUMN_STATUS = "status"
        const val COLUMN_USER_ID = "userid"
        const val COLUMN_EQUIPMENT_ID = "equipmentid"
        const val COLUMN_ENTITY_KEY_ID = "entitykeyid"
        const val COLUMN_ESTIMATED_CONCLUSION = "estimatedconclusion"
        const val COLUMN_OPENING_TIME = "openingtime"
        const val COLUMN_CLOSURE_TIME = "closuretime"
        const val COLUMN_DISCOUNT_TIME = "discounttime"
        const val COLUMN_COMMUTE_TIME = "commutetime"
        const val COLUMN_PROBLEM = "problem"
        const val COLUMN_SOLUTION = "solution"
        const val COLUMN_CONCLUDED = "concluded"
        const val COLUMN_URGENT = "urgent"
        const val COLUMN_EXTERNAL = "external"
        const val COLUMN_CHANGED = "changed"

        /**
         * This index name is written out as literal text rather than built from TABLE_NAME and
         * COLUMN_ESTIMATED_CONCLUSION. Renaming either of those leaves it unchanged.
         */
        const val ESTIMATED_CONCLUSION_INDEX_NAME = "interventions_estimatedconclusion"
    }
}
