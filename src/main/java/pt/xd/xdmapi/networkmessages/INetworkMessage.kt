package pt.xd.xdmapi.networkmessages

/**
 * A message of the POS protocol: built into its text by makeDeliverable, read back from text by
 * parseMessage.
 */
interface INetworkMessage {
    fun toMessageString(): String
    fun makeDeliverable(): DeliverableMessage
    fun parseMessage(messageToParse: String): INetworkMessage
}
