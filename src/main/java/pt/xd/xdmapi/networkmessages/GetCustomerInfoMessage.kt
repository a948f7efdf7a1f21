/*
 * Builds and parses the GETCUSTOMERINFO request, which carries search text, page, user id, token
 * and search mode. makeDeliverable writes the fields into messageString and then hands itself to
 * DeliverableMessage, which reads the string back through toMessageString. Because messageString
 * is lateinit, toMessageString only works after makeDeliverable has run. parseMessage fills the
 * same fields from a received string and returns this.
 */
package pt.xd.xdmapi.networkmessages

import pt.xd.xdmapi.networkutils.NetworkMessageUtils
import pt.xd.xdmapi.utils.Enumerator

class GetCustomerInfoMessage(
        var text: String = "",
        var page: Int = 0,
        var userId: Int = 0,
        var token: String = "",
        var searchMode: Enumerator.CustomerDataSearchMode = Enumerator.CustomerDataSearchMode.ALL
) : INetworkMessage {

    object Grammar {
        const val GET_CUSTOMER_INFO_IDENTIFIER = "GETCUSTOMERINFO"
        const val TEXT_PARAMETER = "TEXT"
        const val PAGE_PARAMETER = "PAGE"
        const val SEARCH_MODE_PARAMETER = "SEARCHMODE"
    }

    /**
     * Sent as PROTOCOLVERSION, and only parseMessage changes it.
     */
    private var protocolVersion = 2

    private lateinit var messageString: String

    override fun toMessageString(): String {
        return messageString
    }

    override fun makeDeliverable(): DeliverableMessage {
        val delMsg = DeliverableMessage()

        messageString = NetworkMessageUtils.identifyMessage(Grammar.GET_CUSTOMER_INFO_IDENTIFIER)
        messageString += NetworkMessageUtils.addProtocolVersion(protocolVersion)
        messageString += NetworkMessageUtils.addMessageParameter(Grammar.TEXT_PARAMETER, text)
        messageString += NetworkMessageUtils.addMessageParameter(Grammar.PAGE_PARAMETER, page)
        messageString += NetworkMessageUtils.addMessageParameter("USERID", userId)
        messageString += NetworkMessageUtils.addMessageParameter("TOKEN", token)
        // The enum is sent by its ordinal, so the reverse lookup in parseMessage depends on both
        // sides keeping the same constant order.
        messageString += NetworkMessageUtils.addMessageParameter(Grammar.SEARCH_MODE_PARAMETER, searchMode.ordinal)

        delMsg.addMessage(GetCustomerInfoMessage::class.java, this)
        return delMsg
    }

    override fun parseMessage(messageToParse: String): INetworkMessage {
        // Parameters that getMessageKeyValue rejects are skipped and unknown keys are ignored. A
        // non-numeric value for a numeric key, or an out-of-range search mode index, throws out of
        // this method.
        for (messageParam in NetworkMessageUtils.getMessageParameters(messageToParse)) {
            val values = try {
                NetworkMessageUtils.getMessageKeyValue(messageParam)
            } catch (e: Exception) {
                continue
            }

            when (values.first) {
                Grammar.TEXT_PARAMETER -> text = values.second
                Grammar.PAGE_PARAMETER -> page = values.second.toInt()
                "USERID" -> userId = values.second.toInt()
                "TOKEN" -> token = values.second
                "PROTOCOLVERSION" -> protocolVersion = values.second.toInt()
                Grammar.SEARCH_MODE_PARAMETER -> searchMode = Enumerator.CustomerDataSearchMode.values()[values.second.toInt()]
            }
        }
        return this
    }

}
