/*
 * Serializes a MobileItem with a user id and either a token or a MobileServerIdentifier into a
 * text message, and reads such a message back. makeDeliverable Base64-encodes the JSON of both the
 * item and the identifier. It builds the message string from the identifier, protocol version and
 * parameters, and wraps this instance in a DeliverableMessage, after which toMessageString returns
 * that string. parseMessage restores the item, user id, token and protocol version, and parse runs
 * it on a fresh instance.
 */
package pt.xd.xdmapi.networkmessages

import android.util.Base64
import com.google.gson.Gson
import pt.xd.xdmapi.entities.MobileItem
import pt.xd.xdmapi.entities.MobileServerIdentifier
import pt.xd.xdmapi.networkutils.NetworkMessageUtils

class PostMobileItemMessage : INetworkMessage {
    private var item: MobileItem? = null
    private var userId: Int = 0
    private var identifier: MobileServerIdentifier? = null
    private var token: String? = null
    private var protocolVersion: Int = 1
    /**
     * Set only by makeDeliverable, so toMessageString throws UninitializedPropertyAccessException
     * if called before it.
     */
    private lateinit var messageString: String
    constructor(){}
    /**
     * identifier stays null with this constructor.
     */
    constructor(item: MobileItem, userId: Int, token: String) {
        this.item = item
        this.userId = userId
        this.token = token
    }
    /**
     * token stays null with this constructor.
     */
    constructor(item: MobileItem, userId: Int, identifier: MobileServerIdentifier) {
        this.item = item
        this.userId = userId
        this.identifier = identifier
    }

    override fun toMessageString(): String {
        return messageString
    
    }

    override fun makeDeliverable(): DeliverableMessage {
        var networkMessage: DeliverableMessage = DeliverableMessage()
        var jsonPayload : String = Gson().toJson(item)
        // Gson writes a null identifier as the JSON text null, so an instance built with the token
        // constructor still sends a SERVERIDENTIFIER parameter holding that text encoded.
        var identifierJson: String = Gson().toJson(identifier)
        var bytesEncode = Base64.encode(jsonPayload.toByteArray(), Base64.DEFAULT)
        // Base64.DEFAULT wraps output with line breaks, as it does for the item payload above.
        var serverIdentifierEncode = Base64.encode(identifierJson.toByteArray(), Base64.DEFAULT)
        messageString = NetworkMessageUtils.identifyMessage(Grammar.POST_MOBILE_ITEM_IDENTIFIER)
        messageString += NetworkMessageUtils.addProtocolVersion(protocolVersion)
        messageString += NetworkMessageUtils.addMessageParameter(Grammar.MOBILE_ITEM_PARAMETER, String(bytesEncode))
        messageString += NetworkMessageUtils.addMessageParameter("USERID", userId)
        messageString += NetworkMessageUtils.addMessageParameter("TOKEN", token)
        messageString += NetworkMessageUtils.addMessageParameter(Grammar.SERVER_IDENTIFIER, String(serverIdentifierEncode))
        // The deliverable holds this instance, so toMessageString returns the string just built.
        networkMessage.addMessage(PostMobileItemMessage::class.java, this)
        return networkMessage
    }

    override fun parseMessage(messageToParse: String): INetworkMessage {
        var encodedMobileBoard: String = ""
        // For a repeated key the last occurrence wins. SERVERIDENTIFIER is not matched below, so
        // identifier stays null after parsing.
        NetworkMessageUtils.getMessageParameters(messageToParse).forEach {
            var messageKeyValue = try {
                NetworkMessageUtils.getMessageKeyValue(it)
            } catch (exception: Exception) {
                // Skip parameters that cannot be split into key and value
                return@forEach
            }
            // A non-numeric USERID or PROTOCOLVERSION makes toInt throw NumberFormatException,
            // which is not caught and leaves parseMessage.
            when (messageKeyValue.first) {
                "USERID" -> this.userId = messageKeyValue.second.toInt()
                Grammar.MOBILE_ITEM_PARAMETER -> encodedMobileBoard = messageKeyValue.second
                "TOKEN" -> this.token = messageKeyValue.second
                "PROTOCOLVERSION" -> this.protocolVersion = messageKeyValue.second.toInt()
            }
        }

        // With no MOBILEITEM parameter the instance returns with item unchanged, which is null for
        // an instance made by parse.
        if (encodedMobileBoard.isEmpty()) {
            return this
        }

        // Base64 or JSON errors are only printed, so item keeps its earlier value.
        try {
            var objectJson = String(Base64.decode(encodedMobileBoard, Base64.DEFAULT))
            this.item = Gson().fromJson(objectJson, MobileItem::class.java)
        } catch(exception: Exception) {
            exception.printStackTrace()
        }


        return this
    }

    object Grammar {
        const val POST_MOBILE_ITEM_IDENTIFIER = "POSTMOBILEITEM"
        const val MOBILE_ITEM_PARAMETER = "MOBILEITEM"
        const val MOBILE_ITEM_SYNC_COMPLETED = "MOBILEITEMSYNCSUCCESS"
        const val MOBILE_ITEM_SYNC_FAILED = "MOBILEITEMSYNCFAILED"
        const val SERVER_IDENTIFIER = "SERVERIDENTIFIER"
    }

    companion object {
        fun parse(networkMessage: String) : PostMobileItemMessage {
            // The cast holds because parseMessage returns this.
            return PostMobileItemMessage().parseMessage(networkMessage) as PostMobileItemMessage
        }
    }

}
