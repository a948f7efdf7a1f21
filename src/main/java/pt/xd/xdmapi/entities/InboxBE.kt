/*
 * Holds one inbox message and maps it to and from rows of the "inbox" SQLite table through
 * getValues, fromCursor and SQL_CREATE_QUERY. The raw message text may end in a "(Key:Value;...)"
 * block. tableId, title and getCleanMessage parse that block when first used, moving Table and
 * Title into their fields and cutting the block out of message. Because parsing rewrites message,
 * anything that reads or stores message after that first call sees only the cleaned text.
 */
package pt.xd.xdmapi.entities

import android.content.ContentValues
import android.database.Cursor
import java.text.SimpleDateFormat
import java.util.Date
import pt.xd.xdmapi.extension.getIntOrDefault
import pt.xd.xdmapi.extension.getLongOrDefault
import pt.xd.xdmapi.extension.getStringOrDefault

class InboxBE() {

    /**
     * Zero counts as not yet parsed, so reading 0 runs parseParameters. Once the block has been
     * cut from message, later parses find nothing and the value stays 0.
     */
    var tableId: Long = 0
        get() {
            if(field != 0.toLong()) return field
            parseParameters()
            return field
        }
        private set
    
    var title: String? = null
        get() {
            if(field != null) return field
            parseParameters()
            return field
        }
        private set

    var id: Int = 0
    var sender: Int = 0
    var userId: Int = 0
    var receiver: String? = null
    var creationDate: Date? = null
    var priority: Int = 0
    var messageStatus: Int = 0
    var messageType: Int = 0
    var message: String? = null

    fun getTimeString(): String = SimpleDateFormat("HH:mm dd-MM-yyyy").format(creationDate)

    /**
     * Runs the parse first, so a well-formed trailing block is already removed from the returned
     * text. A null message stays null.
     */
    fun getCleanMessage(): String? {
        parseParameters()
        return message
    }

    constructor(
        id: Int,
        sender: Int,
        userId: Int,
        receiver: String,
        creationDate: Date,
        priority: Int,
        messageStatus: Int,
        messageType: Int,
        message: String
    ) : this() {
        // Runs after init, so the given creationDate replaces the current time that init set.
        this.id = id
        this.sender = sender
        this.userId = userId
        this.receiver = receiver
        this.creationDate = creationDate
        this.priority = priority
        this.messageStatus = messageStatus
        this.messageType = messageType
        this.message = message
    }

    init {
        // Objects built with the no-argument constructor get the current time, so the
        // creationDate!! in getValues holds unless the field is later set to null.
        creationDate = Date()
    }

    // Strips a trailing "(Key:Value;Key:Value)" block from the message and reads Table and Title from it
    private fun parseParameters() {

        if(this.message == null) return

        val length = message!!.length

        // The loop overwrites both indexes on every match, so they end at the last '(' and the
        // last ')'. Any text after that ')' is dropped.
        var parametersStartIndex = -1
        var parametersEndIndex = -1

        for (a in 0 until length) {

            if(message!![a] == '(') parametersStartIndex = a
            else if(message!![a] == ')') parametersEndIndex = a
        }

        // Example: "Stock low(Table:12;Title:Alert)" yields message "Stock low", tableId 12 and
        // title "Alert". Without both brackets in that order, message is left untouched.
        if(parametersStartIndex == -1 || parametersEndIndex == -1 || parametersStartIndex > parametersEndIndex) return

        val cleanMessage = message!!.substring(0, parametersStartIndex)
        val parameters = message!!.substring(parametersStartIndex + 1, parametersEndIndex)

        this.message = cleanMessage

        val fields = parameters.split(";").dropLastWhile { it.isEmpty() }.toTypedArray()

        for (a in fields) {

            val temp = a.replace(";", "")

            val keyValuePair = temp.split(":").dropLastWhile { it.isEmpty() }.toTypedArray()

            // "Title:a:b" splits into three parts and is skipped. "Title:" loses its empty
            // trailing part, leaves one part and is skipped too.
            if(keyValuePair.size != 2) continue

            // Other keys are ignored. A non-numeric Table value makes toLong throw
            // NumberFormatException.
            if(keyValuePair[0] == "Table") tableId = keyValuePair[1].toLong()
            else if(keyValuePair[0] == "Title") title = keyValuePair[1]
        }
    }

    object InboxMessageStatus {
        const val Unread = 0
        const val Read = 1
    }

    object InboxMessagePriority {
        const val Critical = 1
        const val Warning = 2
        const val Info = 3
    }

    object InboxMessageType {
        const val Terminal = 0
        const val User = 1
        const val Client = 2
        const val User_Mobile = 3
        const val System_Mobile = 4
    }

    companion object {

        /**
         * creationDate is stored as epoch milliseconds, which fromCursor turns back into a Date,
         * and the !! throws if it is null. message is written as currently held, so it is the
         * cleaned text if a parse already ran.
         */
        fun getValues(obj: InboxBE): ContentValues {

            val values = ContentValues()

            values.put(InboxBE.Database.COLUMN_ID, obj.id)
            values.put(InboxBE.Database.COLUMN_SENDER, obj.sender)
            values.put(InboxBE.Database.COLUMN_USER_ID, obj.userId)
            values.put(InboxBE.Database.COLUMN_RECEIVER, obj.receiver)
            values.put(InboxBE.Database.COLUMN_CREATION_DATE, obj.creationDate!!.time)
            values.put(InboxBE.Database.COLUMN_PRIORITY, obj.priority)
            values.put(InboxBE.Database.COLUMN_MESSAGE_STATUS, obj.messageStatus)
            values.put(InboxBE.Database.COLUMN_MESSAGE_TYPE, obj.messageType)
            values.put(InboxBE.Database.COLUMN_MESSAGE, obj.message)

            return values
        }

        /**
         * A parameter block still present in the stored message is parsed only when one of the
         * lazy accessors is used.
         */
        fun fromCursor(c: Cursor): InboxBE {
            return InboxBE(
                c.getIntOrDefault(InboxBE.Database.COLUMN_ID),
                c.getIntOrDefault(InboxBE.Database.COLUMN_SENDER),
                c.getIntOrDefault(InboxBE.Database.COLUMN_USER_ID),
                c.getStringOrDefault(InboxBE.Database.COLUMN_RECEIVER),
                Date(c.getLongOrDefault(InboxBE.Database.COLUMN_CREATION_DATE)),
                c.getIntOrDefault(InboxBE.Database.COLUMN_PRIORITY),
                c.getIntOrDefault(InboxBE.Database.COLUMN_MESSAGE_STATUS),
                c.getIntOrDefault(InboxBE.Database.COLUMN_MESSAGE_TYPE),
                c.getStringOrDefault(InboxBE.Database.COLUMN_MESSAGE)
            )
        }

        /**
         * The column names are written out literally and match the Database constants. IF NOT
         * EXISTS makes the statement do nothing when the table already exists.
         */
        const val SQL_CREATE_QUERY = "CREATE TABLE IF NOT EXISTS " + InboxBE.Database.TABLE_NAME +
            "(" +
            "_id INTEGER PRIMARY KEY," +
            "sender INTEGER DEFAULT 0," +
            "userid INTEGER DEFAULT 0," +
            "receiver TEXT," +
            "creationdate LONG DEFAULT 0," +
            "priority INTEGER DEFAULT 0," +
            "messagestatus INTEGER DEFAULT 0," +
            "messagetype INTEGER DEFAULT 0," +
            "message TEXT" +
            ")"
    }

    object Database {

        const val TABLE_NAME = "inbox"
        const val COLUMN_ID = "_id"
        const val COLUMN_SENDER = "sender"
        const val COLUMN_USER_ID = "userid"
        const val COLUMN_RECEIVER = "receiver"
        const val COLUMN_CREATION_DATE = "creationdate"
        const val COLUMN_PRIORITY = "priority"
        const val COLUMN_MESSAGE_STATUS = "messagestatus"
        const val COLUMN_MESSAGE_TYPE = "messagetype"
        const val COLUMN_MESSAGE = "message"
    }
}
