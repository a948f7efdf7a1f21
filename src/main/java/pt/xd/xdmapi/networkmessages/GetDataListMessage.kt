/*
 * Builds and parses the GETDATALIST request, which asks for one part of a list of objects of a
 * given entity type, along with a limit, user id, token and compression flag. Type names are kept
 * in the XDPeople.Entities form used on the wire and are mapped back to pt.xd.xdmapi.entities
 * classes when parsing. As in the other messages, makeDeliverable must run before toMessageString,
 * and objectType and token must be set before makeDeliverable. The nested Failure type only parses
 * the GETDATALISTFAILURE reply, reading an error id and a Base64 description.
 */
package pt.xd.xdmapi.networkmessages

import android.util.Base64

import kotlin.NotImplementedError
import kotlin.text.Charsets

import pt.xd.xdmapi.networkutils.NetworkMessageUtils

class GetDataListMessage : INetworkMessage {

    object Grammar {
        const val GET_DATA_LIST_IDENTIFIER = "GETDATALIST"
        const val SYNC_OBJECT_TYPE_PARAMETER = "OBJECTTYPE"
        const val SYNC_PART_PARAMETER = "PART"
        const val SYNC_LIMIT_PARAMETER = "LIMIT"
        const val GET_DATA_LIST_COMPRESSION_SUPPORTED = "COMPRESSIONSUPPORTED"
    }

    private lateinit var messageString: String

    /**
     * Reading this before a constructor, setObjectType or a parsed OBJECTTYPE has set it throws
     * UninitializedPropertyAccessException.
     */
    lateinit var objectType: String
    lateinit var token: String
    private var part: Int = 0
    private var userId: Int = 0
    private var protocolVersion: Int = 1
    /**
     * Defaults to 5000, and nothing but parseMessage replaces it.
     */
    private var limit: Int = PART_LIMIT
    private var supportForCompression = false

    override fun toMessageString(): String {
        return messageString
    }

    fun setSupportForCompression(promptForCompression: Boolean) {
        this.supportForCompression = promptForCompression
    }

    constructor()

    constructor(objectType: Class<*>, token: String) {
        setObjectType(objectType)
        this.token = token
    }

    /**
     * Takes a type that is already named, so the name is only rewritten and never checked against
     * a class; userId keeps its default of 0.
     */
    constructor(objectType: String, token: String, part: Int) {
        val entityType = objectType.replace("pt.xd.xdmapi.entities", "XDPeople.Entities")
        this.objectType = entityType
        this.token = token
        this.part = part
    }

    constructor(objectType: Class<*>, token: String, userId: Int) : this(objectType, token){
        this.userId = userId
    }

    fun setObjectType(objectType: Class<*>){
        // For example, a class pt.xd.xdmapi.entities.Item is stored as XDPeople.Entities.Item;
        // names outside that package pass through unchanged.
        this.objectType = objectType.name.replace("pt.xd.xdmapi.entities", "XDPeople.Entities")
    }

    override fun makeDeliverable() : DeliverableMessage {
        val delMsg = DeliverableMessage()

        messageString = NetworkMessageUtils.identifyMessage(Grammar.GET_DATA_LIST_IDENTIFIER)
        messageString += NetworkMessageUtils.addProtocolVersion(protocolVersion)
        messageString += NetworkMessageUtils.addMessageParameter(Grammar.SYNC_OBJECT_TYPE_PARAMETER, objectType)
        messageString += NetworkMessageUtils.addMessageParameter(Grammar.SYNC_PART_PARAMETER, part)
        messageString += NetworkMessageUtils.addMessageParameter(Grammar.SYNC_LIMIT_PARAMETER, limit)
        messageString += NetworkMessageUtils.addMessageParameter("USERID", userId)
        messageString += NetworkMessageUtils.addMessageParameter("TOKEN", token)
        messageString += NetworkMessageUtils.addMessageParameter(Grammar.GET_DATA_LIST_COMPRESSION_SUPPORTED, supportForCompression)


        delMsg.addMessage(GetDataListMessage::class.java, this)
        return delMsg
    }

    override fun parseMessage(messageToParse: String): INetworkMessage {
        var objectTypeString = ""

        for (messageParam in NetworkMessageUtils.getMessageParameters(messageToParse)) {
            val values = try {
                NetworkMessageUtils.getMessageKeyValue(messageParam)
            } catch (e: Exception) {
                continue
            }

            when (values.first) {
                Grammar.SYNC_OBJECT_TYPE_PARAMETER -> objectTypeString = values.second
                Grammar.SYNC_PART_PARAMETER -> part = values.second.toInt()
                Grammar.SYNC_LIMIT_PARAMETER -> limit = values.second.toInt()
                // Any nonzero integer means true, and a non-integer value throws.
                Grammar.GET_DATA_LIST_COMPRESSION_SUPPORTED -> supportForCompression = values.second.toInt() != 0
                "USERID" -> userId = values.second.toInt()
                "TOKEN" -> token = values.second
                "PROTOCOLVERSION" -> protocolVersion = values.second.toInt()
            }
        }

        // Without OBJECTTYPE the field is left as it was, possibly still uninitialised.
        if(objectTypeString.isEmpty())
            return this

        try {
            val objClass = Class.forName(objectTypeString.replace("XDPeople.Entities", "pt.xd.xdmapi.entities"))
            setObjectType(objClass)
        }catch(e : ClassNotFoundException){
            // An unknown type falls back to Any, stored as java.lang.Object because the replace
            // finds nothing to change.
            setObjectType(Any::class.java)
        }

        return this
    }

    companion object {

        const val PART_LIMIT = 5000

        fun parse(networkMessage: String): GetDataListMessage {
            // The cast holds because parseMessage returns this.
            return GetDataListMessage().parseMessage(networkMessage) as GetDataListMessage
        }

    }

    /**
     * The class with all the characteristics of a well formed get data list failure server response
     */
    class Failure : INetworkMessage {

        object Grammar {
            const val GET_DATA_LIST_FAILURE = "GETDATALISTFAILURE"
        }

        var errorDescription: String? = null
        var errorId: Int = 0

        /**
         * The failure reply can only be received, so both building methods throw
         * NotImplementedError.
         */
        override fun toMessageString(): String {
            throw NotImplementedError()
        }

        override fun makeDeliverable(): DeliverableMessage {
            throw NotImplementedError()
        }

        override fun parseMessage(messageToParse: String): INetworkMessage {
            for (messageParam in NetworkMessageUtils.getMessageParameters(messageToParse)) {
                // Unlike the outer parser, this one does not skip a parameter that
                // getMessageKeyValue rejects; its exception escapes.
                val values = NetworkMessageUtils.getMessageKeyValue(messageParam)

                // The description is Base64 text decoded as UTF-8, and invalid Base64 throws from
                // Base64.decode.
                when (values.first) {
                    "ERRORID" -> errorId = try {
                        values.second.toInt()
                    } catch (e: Exception) {
                        // A non-numeric error id is replaced by 1100 instead of failing.
                        1100
                    }
                    "ERRORDESCRIPTION" -> errorDescription = String(Base64.decode(values.second, Base64.DEFAULT), Charsets.UTF_8)
                }
            }

            return this
        }

        companion object {
            fun parse(networkMessage: String): Failure {
                return Failure().parseMessage(networkMessage) as Failure
            }
        }

    }

}
