/*
 * Builds and parses the GETONLINEORDERCONFIRMATIONS request, which carries only a user id, a token
 * and the protocol version. makeDeliverable writes these into messageString before passing itself
 * to DeliverableMessage, so toMessageString fails until it has run. parseMessage and the companion
 * parse fill the same fields from a received string.
 */
package pt.xd.xdmapi.networkmessages

import pt.xd.xdmapi.AppLogger
import pt.xd.xdmapi.R
import pt.xd.xdmapi.networkutils.NetworkMessageUtils

class GetOnlineOrderConfirmationsMessage : INetworkMessage {

    object Grammar {
        const val GET_ONLINE_ORDER_CONFIRMATIONS_IDENTIFIER = "GETONLINEORDERCONFIRMATIONS"
    }

    private lateinit var messageString: String

    private var userId: Int = 0
    /**
     * Must be set, either by the two-argument constructor or directly, before makeDeliverable; the
     * no-argument constructor leaves it uninitialised.
     */
    lateinit var token: String
    private var protocolVersion: Int = 1


    override fun toMessageString(): String {
        return messageString
    }

    constructor()

    constructor(userId: Int, token: String) {
        this.userId = userId
        this.token = token
    }

    override fun makeDeliverable() : DeliverableMessage {
        val delMsg = DeliverableMessage()

        messageString = NetworkMessageUtils.identifyMessage(Grammar.GET_ONLINE_ORDER_CONFIRMATIONS_IDENTIFIER)
        messageString += NetworkMessageUtils.addProtocolVersion(protocolVersion)
        messageString += NetworkMessageUtils.addMessageParameter("USERID", userId)
        messageString += NetworkMessageUtils.addMessageParameter("TOKEN", token)

        delMsg.addMessage(GetOnlineOrderConfirmationsMessage::class.java, this)
        return delMsg
    }

    override fun parseMessage(messageToParse: String): INetworkMessage {
        for (messageParam in NetworkMessageUtils.getMessageParameters(messageToParse)) {
            val values = try {
                NetworkMessageUtils.getMessageKeyValue(messageParam)
            }catch (e: Exception){
                // Unlike the other parsers here, this one logs a rejected parameter before
                // skipping it.
                AppLogger.logError(R.string.unexpected_error_processing_online_order_confirmations, throwable = e)
                continue
            }

            // Unknown keys are ignored, and a non-numeric USERID or PROTOCOLVERSION throws out of
            // the loop.
            when (values.first) {
                "USERID" -> userId = values.second.toInt()
                "TOKEN" -> token = values.second
                "PROTOCOLVERSION" -> protocolVersion = values.second.toInt()
            }
        }

        return this
    }

    companion object {
        fun parse(networkMessage: String): GetOnlineOrderConfirmationsMessage {
            // The cast holds because parseMessage returns this.
            return GetOnlineOrderConfirmationsMessage().parseMessage(networkMessage) as GetOnlineOrderConfirmationsMessage
        }
    }

}
