/*
 * Wraps a message body for sending by appending MESSAGETYPE and MESSAGEID parameters and a closing
 * [EOM]. The result and the message type can be read from outside but are set only here.
 */
package pt.xd.xdmapi.networkmessages

import java.util.UUID

import pt.xd.xdmapi.networkutils.NetworkMessageUtils

class DeliverableMessage {
    var prepMessage: String? = null
        private set

    var type: Class<*>? = null
        private set

    fun addMessage(messageType: Class<*>, message: INetworkMessage){
        addMessage(messageType, message.toMessageString())
    }

    fun addMessage(messageType: Class<*>, message: String){
        type = messageType
        // For example, pt.xd.xdmapi.networkmessages.GetCustomerInfoMessage is sent as
        // XDPeople.Entities.GetCustomerInfoMessage.
        val className = messageType.name.replace("pt.xd.xdmapi.networkmessages", "XDPeople.Entities")
        // Each call draws a fresh UUID for MESSAGEID and overwrites any earlier prepMessage.
        prepMessage = "$message${NetworkMessageUtils.addMessageParameter("MESSAGETYPE", className)}${NetworkMessageUtils.addMessageParameter("MESSAGEID", UUID.randomUUID().toString())}[EOM]"
    }
}
