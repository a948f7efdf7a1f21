/*
 * Builds and reads the ADDME datagram that carries a server identifier. makeDeliverable writes the
 * identifier as Gson JSON, Base64-encoded, under SERVERIDENTIFIER; parseMessage reverses that on a
 * received string into a new instance. toMessageString works only after makeDeliverable has run,
 * because that is where messageString is first assigned.
 */
package pt.xd.xdmapi.udpclient

import android.util.Base64
import com.google.gson.Gson
import pt.xd.xdmapi.entities.MobileServerIdentifier
import pt.xd.xdmapi.networkmessages.DeliverableMessage
import pt.xd.xdmapi.networkmessages.INetworkMessage
import pt.xd.xdmapi.networkutils.NetworkMessageUtils

class AddMeIdentifierMessage : INetworkMessage {
    var identifier: MobileServerIdentifier? = null
    private lateinit var messageString: String

    constructor() {}

    constructor(identifier: MobileServerIdentifier) {
        this.identifier = identifier
    }

    override fun toMessageString(): String {
        return messageString
    }

    override fun makeDeliverable(): DeliverableMessage {
        val m = DeliverableMessage()
        messageString = NetworkMessageUtils.identifyMessage(Grammar.IDENTIFIER)
        // Base64 keeps the JSON's own characters out of the message grammar; Base64.DEFAULT also
        // inserts line breaks into long output, which decode accepts.
        messageString += NetworkMessageUtils.addMessageParameter(Grammar.SERVER_IDENTIFIER, Base64.encode(Gson().toJson(identifier).toByteArray(), Base64.DEFAULT).toString(charset = Charsets.UTF_8))
        m.addMessage(AddMeIdentifierMessage::class.java, this)
        return m
    }

    override fun parseMessage(messageToParse: String): INetworkMessage {
        var provider = AddMeIdentifierMessage()
        var slrv: String? = ""
        val parameters = NetworkMessageUtils.getMessageParameters(messageToParse)
        // Unknown keys and parameters that fail to split are skipped, and only the last
        // SERVERIDENTIFIER value is kept.
        for (param in parameters) {
            try {
                val kv = NetworkMessageUtils.getMessageKeyValue(param)
                when (kv.first) {
                    Grammar.SERVER_IDENTIFIER -> {
                        slrv = kv.second
                    }
                }
            } catch (ignored: Exception) {
                /*ignored*/
            }
        }
        if (slrv.isNullOrEmpty()) {
            return AddMeMessage()
        }
        try {
           // A bad Base64 string or bad JSON is printed and leaves identifier null on the returned
           // instance.
           val serialized = Base64.decode(slrv, Base64.DEFAULT).toString(charset = Charsets.UTF_8)
            provider.identifier = Gson().fromJson(serialized, MobileServerIdentifier::class.java)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return provider
    }

    object Grammar {
        const val IDENTIFIER = "ADDME"
        const val SERVER_IDENTIFIER = "SERVERIDENTIFIER"
    }
}
