/*
 * Carries a list of InboxBE messages in both directions. For sending, the two-argument constructor
 * supplies the messages and token. makeDeliverable then serialises the list to JSON,
 * Base64-encodes it, builds the POSTINBOX text with protocol version, MESSAGES and TOKEN
 * parameters into messageString, and wraps this instance in a DeliverableMessage. For receiving,
 * parse or parseMessage fills the token and protocol version and rebuilds the list from the
 * MESSAGES payload.
 */
package pt.xd.xdmapi.networkmessages

import android.util.Base64
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import pt.xd.xdmapi.entities.InboxBE
import pt.xd.xdmapi.networkutils.NetworkMessageUtils
import java.util.ArrayList

/***
 * It holds the inbox post and names the inbox sync success/failure messages
 */
class PostInboxMessage : INetworkMessage {
    private var messages : ArrayList<InboxBE>? = null
    private lateinit var token: String
    private var protocolVersion : Int = 1
    /**
     * Set only by makeDeliverable, so toMessageString must be called after it; otherwise it throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var messageString : String

    object Grammar {
        const val POST_INBOX_IDENTIFIER = "POSTINBOX"
        const val MESSAGES_PARAMETER = "MESSAGES"
        const val INBOX_SYNC_FAILED = "POSTINBOXSYNCFAILED"
        const val INBOX_SYNC_COMPLETED = "POSTINBOXSYNCSUCCESS"
    }

    companion object{
        fun parse(networkMessage : String) : PostInboxMessage {
            return PostInboxMessage().parseMessage(networkMessage) as PostInboxMessage
        }
    }

    constructor()

    constructor(messages: ArrayList<InboxBE>, token: String) {
        this.messages = messages
        this.token = token
    }

    override fun makeDeliverable(): DeliverableMessage {
        val deliverable = DeliverableMessage()
        val json = Gson().toJson(messages)
        // With Base64.DEFAULT the encoded text contains line breaks. The bytes are turned back
        // into a String for the MESSAGES parameter.
        var base64 = Base64.encode(json.toByteArray(Charsets.UTF_8), Base64.DEFAULT)
        messageString = NetworkMessageUtils.identifyMessage(Grammar.POST_INBOX_IDENTIFIER)
        messageString += NetworkMessageUtils.addProtocolVersion(protocolVersion)
        messageString += NetworkMessageUtils.addMessageParameter(Grammar.MESSAGES_PARAMETER, String(base64, Charsets.UTF_8))
        // token is lateinit, so an instance from the no-argument constructor that never parsed a
        // TOKEN throws here.
        messageString += NetworkMessageUtils.addMessageParameter("TOKEN", token)
        deliverable.addMessage(PostInboxMessage::class.java, this)
        return deliverable
    }

    override fun parseMessage(messageToParse: String): INetworkMessage {
        // This local list of raw parameters shadows the messages field, which is why the decoded
        // result below is assigned through this.
        val messages = NetworkMessageUtils.getMessageParameters(messageToParse)

        var objStr = ""

        for (msg in messages){
            val keyValPair = try {
                NetworkMessageUtils.getMessageKeyValue(msg)
            } catch (ex : Exception){
                continue
            }
            when (keyValPair.first){
                Grammar.MESSAGES_PARAMETER->{
                    objStr = keyValPair.second
                }
                "PROTOCOLVERSION" -> {
                    protocolVersion = keyValPair.second.toInt()
                }
                "TOKEN" ->{
                    token = keyValPair.second
                }
            }
        }

        if (objStr.isEmpty()){
            return this
        }

        try {
            val jsonMessages = String(Base64.decode(objStr, Base64.DEFAULT), Charsets.UTF_8)
            val list = object : TypeToken<ArrayList<InboxBE>>() {}.type
            this.messages = Gson().fromJson(jsonMessages, list)
        } catch (ex : Exception){
            ex.printStackTrace()
        }

        return this
    }

    override fun toMessageString(): String {
        return this.messageString
    }
}
