/*
 * Serializes a MobileBoard with a user id and token into a text message, and reads such a message
 * back. makeDeliverable turns the board into JSON and Base64-encodes it. It then builds the
 * message string from the identifier, protocol version and parameters, and wraps this instance in
 * a DeliverableMessage, after which toMessageString returns that string. parseMessage fills the
 * same fields from a received string, and parse runs it on a fresh instance.
 */
package pt.xd.xdmapi.networkmessages

import android.util.Base64
import com.google.gson.Gson
import pt.xd.xdmapi.entities.MobileBoard
import pt.xd.xdmapi.networkutils.NetworkMessageUtils

class PostMobileBoardMessage : INetworkMessage {
    private var board: MobileBoard? = null
    private var userId: Int = 0
    private var token: String? = null
    private var protocolVersion: Int = 1
    /**
     * Assigned only in makeDeliverable, so calling toMessageString first throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var messageString: String
    /**
     * Used by parse; board and token stay null and userId stays 0 until parseMessage sets them.
     */
    constructor(){}
    constructor(board: MobileBoard, userId: Int, token: String) {
        this.board = board
        this.userId = userId
        this.token = token
    }

    override fun toMessageString(): String {
        return messageString
    
    }

    override fun makeDeliverable(): DeliverableMessage {
        var networkMessage: DeliverableMessage = DeliverableMessage()
        var jsonPayload : String = Gson().toJson(board)
        // Base64.DEFAULT wraps the output with line breaks, so the MOBILEBOARD value can contain
        // newlines; parseMessage decodes with the same flag.
        var bytesEncode = Base64.encode(jsonPayload.toByteArray(), Base64.DEFAULT)
        messageString = NetworkMessageUtils.identifyMessage(Grammar.POST_MOBILE_BOARD_IDENTIFIER)
        messageString += NetworkMessageUtils.addProtocolVersion(protocolVersion)
        messageString += NetworkMessageUtils.addMessageParameter(Grammar.MOBILE_BOARD_PARAMETER, String(bytesEncode))
        messageString += NetworkMessageUtils.addMessageParameter("USERID", userId)
        messageString += NetworkMessageUtils.addMessageParameter("TOKEN", token)
        // The deliverable holds this instance itself, so later reads through toMessageString see
        // the string built above.
        networkMessage.addMessage(PostMobileBoardMessage::class.java, this)
        return networkMessage
    }

    override fun parseMessage(messageToParse: String): INetworkMessage {
        var encodedMobileBoard: String = ""
        // Each match overwrites the field, so for a repeated key the last occurrence wins; unknown
        // keys are ignored.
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
                "TOKEN" -> this.token = messageKeyValue.second
                Grammar.MOBILE_BOARD_PARAMETER -> encodedMobileBoard = messageKeyValue.second
                "PROTOCOLVERSION" -> this.protocolVersion = messageKeyValue.second.toInt()
            }
        }

        // With no board parameter the instance is returned with board unchanged, which is null for
        // an instance made by parse.
        if (encodedMobileBoard.isEmpty()) {
            return this
        }

        // Base64 or JSON errors are only printed, so board keeps its earlier value and the parsed
        // user id and token are still returned.
        try {
            var objectJson = String(Base64.decode(encodedMobileBoard, Base64.DEFAULT))
            this.board = Gson().fromJson(objectJson, MobileBoard::class.java)
        } catch(exception: Exception) {
            exception.printStackTrace()
        }


        return this
    }

    object Grammar {
        const val POST_MOBILE_BOARD_IDENTIFIER = "POSTMOBILEBOARD"
        const val MOBILE_BOARD_PARAMETER = "MOBILEBOARD"
        const val MOBILE_BOARD_SYNC_COMPLETED = "MOBILEBOARDSYNCSUCCESS"
        const val MOBILE_BOARD_SYNC_FAILED = "MOBILEBOARDSYNCFAILED"
    }

    companion object {
        fun parse(networkMessage: String) : PostMobileBoardMessage {
            // The cast holds because parseMessage returns this.
            return PostMobileBoardMessage().parseMessage(networkMessage) as PostMobileBoardMessage
        }
    }

}
