/*
 * Carries one serialized entity for a create, read, update or delete sync, together with the
 * entity's type name and the operation. makeDeliverable writes the operation, protocol version,
 * object and object type into messageString and registers this object in a DeliverableMessage, and
 * toMessageString returns that text afterwards. parseMessage reads a message into a new
 * SyncMessage, maps the remote type namespace back to the local package and Base64-decodes the
 * object. parse calls it on a fresh instance. setObjectType and the reverse replace in
 * parseMessage must stay in step for type names to round-trip.
 */
package pt.xd.xdmapi.networkmessages

import android.util.Base64
import pt.xd.xdmapi.AppLogger
import pt.xd.xdmapi.R
import pt.xd.xdmapi.networkutils.NetworkMessageUtils
import java.io.Serializable

class SyncMessage : INetworkMessage, Serializable {

    object Grammar {
        const val SYNC_OBJECTTYPE_PARAMETER = "OBJECTTYPE"
        const val SYNC_OBJECT_PARAMETER = "OBJECT"
        const val SYNC_OPERATION_PARAMETER = "OPERATION"
    }

    private var protocolVersion: Int = 1
    private lateinit var messageString: String

    var operation: OperationType? = null
    var objectType: String? = null

    var `object`: String? = null

    constructor()

    constructor(`object`: String) {
        this.`object` = `object`
    }

    override fun toMessageString(): String {
        return messageString
    }

    // Maps the local entity package to the remote entity namespace
    fun setObjectType(objectType: Class<*>) {
        // For example, a class named pt.xd.xdmapi.entities.Product becomes
        // XDPeople.Entities.Product, and names outside that package pass through unchanged.
        this.objectType = objectType.name.replace("pt.xd.xdmapi.entities", "XDPeople.Entities")
    }

    override fun makeDeliverable(): DeliverableMessage {
        val deliverableMessage: DeliverableMessage = DeliverableMessage()
        // The operation is written as the enum constant's name, which is the exact spelling
        // getOperation accepts, so Create comes back as Create.
        messageString = NetworkMessageUtils.addMessageParameter(Grammar.SYNC_OPERATION_PARAMETER, operation?.name)
        messageString += NetworkMessageUtils.addProtocolVersion(protocolVersion)
        messageString += NetworkMessageUtils.addMessageParameter(Grammar.SYNC_OBJECT_PARAMETER, `object`)
        messageString += NetworkMessageUtils.addMessageParameter(Grammar.SYNC_OBJECTTYPE_PARAMETER, objectType)
        deliverableMessage.addMessage(SyncMessage::class.java, this)
        return deliverableMessage
    }

    override fun parseMessage(messageToParse: String): INetworkMessage {
        // Parsed values go into this separate instance, and the receiver is returned only on the
        // early exit below.
        val message: SyncMessage = SyncMessage()
        val (parameters, operation) = NetworkMessageUtils.getMessageParametersWithOperation(messageToParse)
        var encodedObjectString: String = ""
        var objectType: String = ""
        var operationHasBeenSet: Boolean = false
        var operationType: String = ""
        for (parameter in parameters) {

            val messageKeyValue: Pair<String, String>
            try {
                messageKeyValue = NetworkMessageUtils.getMessageKeyValue(parameter)
            } catch (exception: Exception) {
                continue
            }

            when (messageKeyValue.first) {
                Grammar.SYNC_OBJECT_PARAMETER -> encodedObjectString = messageKeyValue.second
                Grammar.SYNC_OPERATION_PARAMETER -> {
                    operationType = messageKeyValue.second
                    operationHasBeenSet = true
                }
                "PROTOCOLVERSION" -> protocolVersion = messageKeyValue.second.toInt()
                Grammar.SYNC_OBJECTTYPE_PARAMETER -> objectType = messageKeyValue.second
            }
        }

        // The operation may come outside the regular parameters
        if (!operationHasBeenSet) {
            try {
                // If the split-off operation is null, the cast throws and is logged like any other
                // failure, which leaves operationType empty.
                val operationMessageKeyValue: Pair<String, String> =
                    NetworkMessageUtils.getMessageKeyValue(operation as String)
                if (operationMessageKeyValue.first == Grammar.SYNC_OPERATION_PARAMETER) {
                    operationType = operationMessageKeyValue.second
                }
            } catch (exception: Exception) {
                AppLogger.logError(R.string.unexpected_error_parsing_sync_message_operation, throwable = exception)
            }
        }

        // If either the object type or the object is missing, the receiver is returned instead of
        // the new message, so parse yields an empty SyncMessage. A missing operation does not stop
        // parsing and only leaves operation null.
        if (objectType.isEmpty() || encodedObjectString.isEmpty()) return this

        try {
            // This reverses setObjectType, so XDPeople.Entities.Product becomes
            // pt.xd.xdmapi.entities.Product.
            message.objectType = objectType.replace("XDPeople.Entities", "pt.xd.xdmapi.entities")
        } catch (exception: Exception) {
            message.setObjectType(Any::class.java)
        }

        try {
            val decodedObject: ByteArray = Base64.decode(encodedObjectString, Base64.DEFAULT)
            message.`object` = String(decodedObject)
            // This runs after the decode, so if the object is not valid Base64 the exception skips
            // it. The returned message then has objectType set but object and operation null.
            message.operation = getOperation(operationType)
        } catch (exception: Exception) {
            exception.printStackTrace()
        }

        return message
    }

    private fun getOperation(operation: String): OperationType? {
        // Matching is exact and case-sensitive: "Create" gives Create, while "create" or any other
        // text gives null.
        val operationType: OperationType? = when (operation) {
            "Create" -> OperationType.Create
            "Read" -> OperationType.Read
            "Update" -> OperationType.Update
            "Delete" -> OperationType.Delete
            else -> null
        }
        return operationType
    }

    enum class OperationType {
        Create,
        Read,
        Update,
        Delete
    }

    companion object {
        fun parse(networkMessage: String): SyncMessage {
            return SyncMessage().parseMessage(networkMessage) as SyncMessage
        }
    }

}
