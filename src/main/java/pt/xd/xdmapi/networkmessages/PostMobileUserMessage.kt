/*
 * Serializes a MobileUser with its id and token into a POSTMOBILEUSER network message, and reads
 * one back. makeDeliverable turns the user into Gson JSON, Base64-encodes it, builds the text in
 * messageString and wraps this object in a DeliverableMessage. toMessageString returns that text,
 * so it must be called only after makeDeliverable. parseMessage fills the receiver's fields from a
 * message string, and parse runs it on a fresh instance.
 */
package pt.xd.xdmapi.networkmessages

import android.util.Base64
import com.google.gson.Gson
import pt.xd.xdmapi.entities.MobileUser
import pt.xd.xdmapi.networkutils.NetworkMessageUtils

class PostMobileUserMessage : INetworkMessage {

    private var protocolVersion: Int = 1
    /**
     * This is assigned only in makeDeliverable, so calling toMessageString before then throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var messageString: String

    object Grammar {
        const val POST_MOBILE_USER_IDENTIFIER: String = "POSTMOBILEUSER"
        const val MOBILE_USER_PARAMETER: String = "MOBILEUSER"
        const val MOBILE_USER_SYNC_FAILED = "MOBILEUSERSYNCFAILED"
        const val MOBILE_USER_SYNC_COMPLETED: String = "MOBILEUSERSYNCSUCCESS"
    }

    var user: MobileUser? = null
    var userId: Int = 0
    var token: String? = null

    constructor()

    constructor(user: MobileUser, userId: Int, token: String) {
        this.user = user
        this.userId = userId
        this.token = token
    }

    override fun toMessageString(): String {
        return messageString
    }

    override fun makeDeliverable(): DeliverableMessage {
        val deliverableMessage: DeliverableMessage = DeliverableMessage()
        val gson: Gson = Gson()
        // Gson writes a null user as the JSON text null, which decodes back to a null user.
        val objectString: String = gson.toJson(user)
        val encodedObject: ByteArray = Base64.encode(objectString.toByteArray(), Base64.DEFAULT)
        messageString = NetworkMessageUtils.identifyMessage(Grammar.POST_MOBILE_USER_IDENTIFIER)
        messageString += NetworkMessageUtils.addProtocolVersion(protocolVersion)
        // Parameters are appended in a fixed order, but parseMessage matches them by key, so their
        // order on the wire does not matter when reading.
        messageString += NetworkMessageUtils.addMessageParameter(Grammar.MOBILE_USER_PARAMETER, String(encodedObject))
        messageString += NetworkMessageUtils.addMessageParameter("USERID", userId)
        messageString += NetworkMessageUtils.addMessageParameter("TOKEN", token)
        deliverableMessage.addMessage(
            PostMobileUserMessage::class.java,
            this
        )
        return deliverableMessage
    }

    override fun parseMessage(messageToParse: String): INetworkMessage {
        val parameters: Array<String> = NetworkMessageUtils.getMessageParameters(messageToParse)
        var encodedObjectString = ""
        // A repeated key overwrites its earlier value, so the last one wins. Only the key/value
        // split is guarded, so a non-numeric USERID or PROTOCOLVERSION throws out of parseMessage.
        for (parameter in parameters) {
            val messageKeyValue: Pair<String, String>

            try {
                messageKeyValue = NetworkMessageUtils.getMessageKeyValue(parameter)
            } catch (exception: Exception) {
                continue
            }

            when (messageKeyValue.first) {

                "USERID" -> userId = messageKeyValue.second.toInt()
                Grammar.MOBILE_USER_PARAMETER -> encodedObjectString = messageKeyValue.second
                "TOKEN" -> token = messageKeyValue.second
                "PROTOCOLVERSION" -> protocolVersion = messageKeyValue.second.toInt()
            }
        }

        // Without a MOBILEUSER parameter, user keeps its old value, which is null for an instance
        // made by parse.
        if (encodedObjectString.isEmpty()) return this

        try {
            val decodedObject: ByteArray = Base64.decode(encodedObjectString, Base64.DEFAULT)
            val decodedObjectString: String = String(decodedObject)
            val gson: Gson = Gson()
            user = gson.fromJson(decodedObjectString, MobileUser::class.java)

        } catch (exception: Exception) {
            // Bad Base64 or JSON is only printed. user stays unchanged, while userId and token
            // keep their parsed values.
            exception.printStackTrace()
        }

        return this
    }

    companion object {
        fun parse(networkMessage: String): PostMobileUserMessage {
            return PostMobileUserMessage().parseMessage(networkMessage) as PostMobileUserMessage
        }
    }
}
