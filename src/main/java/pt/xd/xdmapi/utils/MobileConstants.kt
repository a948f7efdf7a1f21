/*
 * Holds shared constants: two date patterns, broadcast action names and numeric message
 * identifiers. getMessageIdentifier turns an incoming text message into one of those identifiers
 * by reading its leading keyword.
 */
package pt.xd.xdmapi.utils

open class MobileConstants {
    companion object{
        /**
         * DateTimeFormat puts the time before the date, while GlobalDateTimeFormat is an ISO-style
         * pattern with no zone or fraction of a second.
         */
        const val DateTimeFormat = "HH:mm dd-MM-yyyy"
        const val GlobalDateTimeFormat = "yyyy-MM-dd'T'HH:mm:ss"
        fun getMessageIdentifier(message: String) : Int{
            // Each keyword only has to start the message, so "QUEUESYNCFAILED:x" gives 2 and an
            // unmatched message gives -1. AUTH_SUCCESS and AUTH_FAILURE are never returned here.
            return when{
                message.startsWith("POSTDATALIST") -> MessageIdentifier.POST_DATA_LIST_IDENTIFIER
                message.startsWith("QUEUESYNCSUCCESS") -> MessageIdentifier.ACTION_SYNC_COMPLETED
                message.startsWith("QUEUESYNCFAILED") -> MessageIdentifier.ACTION_SYNC_FAILURE
                message.startsWith("INVENTORYSYNCSUCCESS") -> MessageIdentifier.DOCUMENT_SYNC_COMPLETED
                message.startsWith("INVENTORYSYNCFAILED") -> MessageIdentifier.DOCUMENT_SYNC_FAILURE
                message.startsWith("GETDATALISTFAILURE") -> MessageIdentifier.GET_DATA_LIST_SYNC_FAILURE
                message.startsWith("POSTBOARDCONTENT") -> MessageIdentifier.POST_BOARD_INFO
                message.startsWith("POSTFILEFAILED") -> MessageIdentifier.POST_FILE_FAILED
                message.startsWith("POSTENTITY") -> MessageIdentifier.POST_ENTITY
                else -> -1
            }
        }
    }

    /**
     * BoardUpdateReceived's value differs from its name ("BoardStatusReceived"), so receivers must
     * match on the constant and not on its name.
     */
    object BroadcastAction{
        const val BoardUpdateReceived = "BoardStatusReceived"
        const val UserChanged = "UserChanged"
        const val DocumentBeingSent = "DocumentBeingSent"
        const val DocumentSent = "DocumentSent"
        const val DocumentNotSent = "DocumentNotSent"
        const val ActionBeingSent = "ActionBeingSent"
        const val ActionSent = "ActionSent"
        const val ActionNotSent = "ActionNotSent"
        const val ActionCancelledByUser = "ActionSendCancelledByUser"
        const val StatusMessageChanged = "StatusMessageChanged"
        const val MessageReceived = "MessageReceived"
        const val MwPaymentMessageReceived = "MwPaymentMessageReceived"
    }

    /**
     * Identifiers are distinct ints from 0 to 10, and new ones must avoid -1, which
     * getMessageIdentifier uses for no match.
     */
    object MessageIdentifier{
        const val POST_DATA_LIST_IDENTIFIER = 0
        const val ACTION_SYNC_COMPLETED = 1
        const val ACTION_SYNC_FAILURE = 2
        const val AUTH_SUCCESS = 3
        const val AUTH_FAILURE = 4
        const val DOCUMENT_SYNC_COMPLETED = 5
        const val DOCUMENT_SYNC_FAILURE = 6
        const val POST_BOARD_INFO = 7
        const val GET_DATA_LIST_SYNC_FAILURE = 8
        const val POST_ENTITY = 9
        const val POST_FILE_FAILED = 10
    }
}
