/*
 * Packs a list of OnlineOrderConfirmationInfo and a token into a POSTONLINEORDERCONFIRMATIONS
 * message, and parses such a message back. makeDeliverable serializes the list to JSON with Gson,
 * Base64-encodes it, builds messageString and registers this object in a DeliverableMessage, after
 * which toMessageString returns the built text. parseMessage writes the token, protocol version
 * and decoded list into the receiver and reports failures through AppLogger. parse applies it to a
 * new instance.
 */
package pt.xd.xdmapi.networkmessages

import android.util.Base64
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import pt.xd.xdmapi.AppLogger
import pt.xd.xdmapi.R
import pt.xd.xdmapi.entities.OnlineOrderConfirmationInfo
import pt.xd.xdmapi.networkutils.NetworkMessageUtils
import java.lang.reflect.Type

class PostOnlineOrderConfirmations : INetworkMessage {

    private var protocolVersion: Int = 1
    /**
     * This is assigned only by makeDeliverable, so reading it through toMessageString before then
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var messageString: String

    object Grammar {
        const val POST_ONLINE_ORDER_IDENTIFIER = "POSTONLINEORDERCONFIRMATIONS"
        const val CONFIRMATIONS_PARAMETER = "CONFIRMATIONS"
        const val ONLINE_ORDER_FAILED = "POSTONLINEORDERFAILED"
        const val ONLINE_ORDER_COMPLETED: String = "POSTONLINEORDERCOMPLETED"
    }

    private var confirmations: ArrayList<OnlineOrderConfirmationInfo>? = null
    private var token: String? = null

    constructor()

    constructor(confirmations: ArrayList<OnlineOrderConfirmationInfo>, token: String) {
        this.confirmations = confirmations
        this.token = token
    }

    override fun toMessageString(): String {
        return messageString
    }

    override fun makeDeliverable(): DeliverableMessage {
        val deliverableMessage: DeliverableMessage = DeliverableMessage()
        val gson: Gson = Gson()
        // A null list serializes to the JSON text null and an empty list to [], so both still
        // produce a CONFIRMATIONS parameter.
        val objectString: String = gson.toJson(confirmations)
        val encodedObject: ByteArray = Base64.encode(objectString.toByteArray(), Base64.DEFAULT)
        messageString = NetworkMessageUtils.identifyMessage(Grammar.POST_ONLINE_ORDER_IDENTIFIER)
        messageString += NetworkMessageUtils.addProtocolVersion(protocolVersion)
        messageString += NetworkMessageUtils.addMessageParameter(
            Grammar.CONFIRMATIONS_PARAMETER,
            String(encodedObject)
        )
        messageString += NetworkMessageUtils.addMessageParameter("TOKEN", token)
        deliverableMessage.addMessage(
            PostOnlineOrderConfirmations::class.java,
            this
        )
        return deliverableMessage
    }

    override fun parseMessage(messageToParse: String): INetworkMessage {
        val parameters: Array<String> = NetworkMessageUtils.getMessageParameters(messageToParse)
        var encodedObjectString = ""
        for (parameter in parameters) {
            val messageKeyValue: Pair<String, String>

            try {
                messageKeyValue = NetworkMessageUtils.getMessageKeyValue(parameter)
            } catch (exception: Exception) {
                // A parameter that cannot be split into key and value is logged and skipped, and
                // the remaining parameters are still read.
                AppLogger.logError(
                    R.string.unexpected_error_processing_post_online_orders_message,
                    throwable = exception
                )
                continue
            }

            when (messageKeyValue.first) {

                // Matching is by key, so parameter order does not matter, and a repeated key keeps
                // its last value.
                Grammar.CONFIRMATIONS_PARAMETER -> encodedObjectString = messageKeyValue.second
                "TOKEN" -> token = messageKeyValue.second
                "PROTOCOLVERSION" -> protocolVersion = messageKeyValue.second.toInt()
            }
        }

        // With no CONFIRMATIONS parameter, the list keeps its old value (null for an instance
        // built by parse), though token may already have been set.
        if (encodedObjectString.isEmpty()) return this

        try {
            val decodedObject: ByteArray = Base64.decode(encodedObjectString, Base64.DEFAULT)
            val decodedObjectString: String = String(decodedObject)
            val gson: Gson = Gson()
            // The TypeToken keeps the element type that erasure would drop. Without it, Gson would
            // fill the list with generic maps instead of OnlineOrderConfirmationInfo objects.
            val confirmationsListType: Type = object : TypeToken<ArrayList<OnlineOrderConfirmationInfo>>() {}.type
            confirmations = gson.fromJson(decodedObjectString, confirmationsListType)
        } catch (exception: Exception) {
            // On bad Base64 or JSON the error is logged, and confirmations keeps its previous
            // value.
            AppLogger.logError(R.string.unexpected_error_processing_online_orders, throwable = exception)
        }

        return this
    }

    companion object {
        fun parse(networkMessage: String): PostOnlineOrderConfirmations {
            return PostOnlineOrderConfirmations().parseMessage(networkMessage) as PostOnlineOrderConfirmations
        }
    }
}
