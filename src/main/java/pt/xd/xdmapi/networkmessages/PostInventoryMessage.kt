/*
 * Models the inventory sync exchange that carries a MobileDocument payload. PostInventoryMessage
 * works as a two-way envelope. makeDeliverable serialises the document to JSON, Base64-encodes it
 * and assembles POSTINVENTORY text with protocol version, INVENTORY and TOKEN parameters, and
 * parseMessage reverses that into the document field. The nested Failure reads an error id and a
 * Base64 error description from an INVENTORYSYNCFAILED reply. The nested Success carries no data,
 * so parsing it only returns the instance. Each type offers a companion parse that runs
 * parseMessage on a new object.
 */
package pt.xd.xdmapi.networkmessages

import android.util.Base64
import com.google.gson.Gson
import pt.xd.xdmapi.entities.MobileDocument
import pt.xd.xdmapi.networkutils.NetworkMessageUtils

/***
 * It holds the inventory post and the inventory sync success/failure messages
 */
class PostInventoryMessage : INetworkMessage {

    object Grammar {
        const val POST_MOBILE_INVENTORY_IDENTIFIER = "POSTINVENTORY"
        const val DOCUMENT_PARAMETER = "INVENTORY"
    }

    /**
     * Null until the constructor supplies it or a parsed INVENTORY payload decodes.
     * Gson.toJson(null) gives the text null, so makeDeliverable still builds a message.
     */
    private var document: MobileDocument? = null
    private lateinit var token: String
    private var protocolVersion : Int = 1
    private lateinit var messageString : String

    companion object{
        fun parse(networkMessage : String) : PostInventoryMessage {
            return PostInventoryMessage().parseMessage(networkMessage) as PostInventoryMessage
        }
    }

    constructor()

    constructor(document: MobileDocument, token: String) {
        this.document = document
        this.token = token
    }

    override fun makeDeliverable(): DeliverableMessage {
        val deliverable = DeliverableMessage()
        val json = Gson().toJson(document)
        val base64 = Base64.encode(json.toByteArray(Charsets.UTF_8), Base64.DEFAULT)
        // The message text is rebuilt from scratch on every call, replacing any earlier
        // messageString. toMessageString only works after this has run.
        messageString = NetworkMessageUtils.identifyMessage(Grammar.POST_MOBILE_INVENTORY_IDENTIFIER)
        messageString += NetworkMessageUtils.addProtocolVersion(protocolVersion)
        messageString += NetworkMessageUtils.addMessageParameter(Grammar.DOCUMENT_PARAMETER, String(base64, Charsets.UTF_8))
        messageString += NetworkMessageUtils.addMessageParameter("TOKEN", token)
        deliverable.addMessage(PostInventoryMessage::class.java, this)
        return deliverable
    }

    override fun parseMessage(messageToParse: String): INetworkMessage {
        val messages = NetworkMessageUtils.getMessageParameters(messageToParse)

        var objStr = ""

        for (msg in messages){
            val keyValPair = try {
                NetworkMessageUtils.getMessageKeyValue(msg)
            } catch (ex : Exception){
                continue
            }
            // Unrecognised keys fall through without effect, and a repeated key keeps the last
            // value seen.
            when (keyValPair.first){
                Grammar.DOCUMENT_PARAMETER->{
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

        // Any decode or Gson failure is printed and swallowed, and document stays as it was before
        // this call.
        try {
            val jsonDoc = String(Base64.decode(objStr, Base64.DEFAULT), Charsets.UTF_8)
            document = Gson().fromJson(jsonDoc, MobileDocument::class.java)
        } catch (ex : Exception){
            ex.printStackTrace()
        }

        return this
    }

    override fun toMessageString() :String{
        return this.messageString
    }

    class Failure : INetworkMessage {

        companion object{
            fun parse(networkMessage : String) : Failure {
                return Failure().parseMessage(networkMessage) as Failure
            }
        }

        object Grammar {
            const val DOCUMENT_SYNC_FAILURE_IDENTIFIER = "INVENTORYSYNCFAILED"
        }



        override fun makeDeliverable(): DeliverableMessage {
            throw NotImplementedError()
        }

        override fun parseMessage(messageToParse: String): INetworkMessage {
            val params = NetworkMessageUtils.getMessageParameters(messageToParse)
            for (param in params){
                // Unlike the other parsers, this split is not wrapped in a try, so a parameter
                // that getMessageKeyValue rejects makes parseMessage throw.
                val keyValPair = NetworkMessageUtils.getMessageKeyValue(param)
                when (keyValPair.first){
                    "ERRORID" ->{
                        var errorId: Int
                        try {
                            // A value like 12 is kept as 12. Anything toInt rejects, such as 12x,
                            // takes the fallback below.
                            errorId= keyValPair.second.toInt()
                        } catch (exFormat : Exception){
                            // fallback error id for an unreadable value
                            errorId= 1100
                        }
                        this.errorId = errorId
                    }
                    "ERRORDESCRIPTION" ->{
                        // The description arrives Base64-encoded and is stored as UTF-8 text. A
                        // malformed value makes Base64.decode throw IllegalArgumentException,
                        // which is not caught here.
                        val errorDescription = String(Base64.decode(keyValPair.second, Base64.DEFAULT), Charsets.UTF_8)
                        this.errorDescription = errorDescription
                    }
                }
            }
            return this
        }

        override fun toMessageString(): String {
            throw NotImplementedError()
        }

        /**
         * These stay 0 and null when the reply has no ERRORID or ERRORDESCRIPTION parameter.
         */
        var errorId: Int = 0
        var errorDescription : String? = null
    }

    class  Success : INetworkMessage{
        object Grammar {
            const val DOCUMENT_SYNC_COMPLETED_IDENTIFIER = "INVENTORYSYNCSUCCESS"
        }

        override fun makeDeliverable(): DeliverableMessage {
            throw NotImplementedError()
        }

        /**
         * The message text is not read, and an instance carries no fields.
         */
        override fun parseMessage(messageToParse: String): INetworkMessage {
            return this
        }

        override fun toMessageString(): String {
            throw NotImplementedError()
        }

        companion object{
            fun parse(networkMessage : String) : Success {
                return Success().parseMessage(networkMessage) as Success
            }
        }
    }
}
