/*
 * Encodes and decodes the ADDMEKITCHEN message: a Base64 Gson server identifier plus the last
 * received event sequence number. Senders build it from an identifier and either a count or an
 * order, then call makeDeliverable, which fills messageString. Receivers call parse, which runs
 * parseMessage on an empty instance and returns a new one holding the values it read.
 */
package pt.xd.xdmapi.udpclient

import android.util.Base64
import com.google.gson.Gson
import pt.xd.xdmapi.entities.MobileKitchenOrder
import pt.xd.xdmapi.entities.MobileServerIdentifier
import pt.xd.xdmapi.networkmessages.DeliverableMessage
import pt.xd.xdmapi.networkmessages.INetworkMessage
import pt.xd.xdmapi.networkutils.NetworkMessageUtils

class AddMeKitchenMessage : INetworkMessage {
    var identifier: MobileServerIdentifier? = null
    /**
     * Sent as LASTRECEIVED; it is 0 when unknown.
     */
    private var lastReceived = 0
    private lateinit var messageString: String

    constructor()

    /**
     * Uses the order's eventSequenceId, or 0 when the order is null.
     */
    constructor(identifier: MobileServerIdentifier, lastReceived: MobileKitchenOrder?) : this(identifier, lastReceived?.eventSequenceId ?: 0)

    constructor(identifier: MobileServerIdentifier, lastReceived: Int) {
        this.identifier = identifier
        this.lastReceived = lastReceived
    }

    override fun toMessageString(): String { return messageString }

    override fun makeDeliverable(): DeliverableMessage {
        val m = DeliverableMessage()
        messageString = NetworkMessageUtils.identifyMessage(Grammar.IDENTIFIER)
        messageString += NetworkMessageUtils.addMessageParameter(Grammar.SERVER_IDENTIFIER, Base64.encode(Gson().toJson(identifier).toByteArray(), Base64.DEFAULT).toString(charset = Charsets.UTF_8))
        // parseMessage reads this value back with toInt.
        messageString += NetworkMessageUtils.addMessageParameter(Grammar.LAST_RECEIVED, lastReceived)
        m.addMessage(AddMeKitchenMessage::class.java, this)
        return m
    }

    override fun parseMessage(messageToParse: String): INetworkMessage {
        var provider = AddMeKitchenMessage()
        var slrv: String? = ""
        val parameters = NetworkMessageUtils.getMessageParameters(messageToParse)
        // Parameter order does not matter, and a repeated key keeps its last value.
        for (param in parameters) {
            try {
                val kv = NetworkMessageUtils.getMessageKeyValue(param)
                when (kv.first) {
                    Grammar.LAST_RECEIVED -> {
                        // A value that is not an integer throws NumberFormatException, which is
                        // caught below, so lastReceived keeps 0.
                        provider.lastReceived = kv.second.toInt()
                    }
                    Grammar.SERVER_IDENTIFIER -> {
                        slrv = kv.second
                    }
                }
            } catch (ignored: Exception) {
                /*ignored*/
            }
        }
        // Without an identifier the whole result is discarded, including any LASTRECEIVED value
        // already read.
        if (slrv.isNullOrEmpty()) {
            return AddMeKitchenMessage()
        }
        try {
            // If decoding fails, the identifier stays null but the parsed lastReceived is kept.
            val serialized = Base64.decode(slrv, Base64.DEFAULT).toString(charset = Charsets.UTF_8)
            provider.identifier = Gson().fromJson(serialized, MobileServerIdentifier::class.java)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return provider
    }

    object Grammar {
        const val IDENTIFIER = "ADDMEKITCHEN"
        const val SERVER_IDENTIFIER = "SERVERIDENTIFIER"
        const val RESPONSE = "ADDEDBY"
        const val LAST_RECEIVED = "LASTRECEIVED"
    }

    companion object {
        fun parse(networkMessage: String): AddMeKitchenMessage {
            // The cast holds because parseMessage returns an AddMeKitchenMessage on every path.
            return AddMeKitchenMessage().parseMessage(networkMessage) as AddMeKitchenMessage
        }
    }
}
