/*
 * Serializes a MobileFile with a post tag and token into a text message, reads such a message
 * back, and decodes a failure reply. makeDeliverable Base64-encodes the file's JSON without line
 * wrapping. It appends the tag, file and token parameters after the identifier and protocol
 * version, then wraps this instance in a DeliverableMessage. parseMessage fills the fields from a
 * received string and logs through AppLogger when parts are missing or broken. The companion's
 * parseFailureMessage reads ERRORID and ERRORDESCRIPTION from a reply into a
 * PostMobileFileFailureResponse.
 */
package pt.xd.xdmapi.networkmessages

import android.content.Context
import android.util.Base64
import com.google.gson.Gson
import pt.xd.xdmapi.AppLogger
import pt.xd.xdmapi.R
import pt.xd.xdmapi.entities.MobileFile
import pt.xd.xdmapi.networkutils.NetworkMessageUtils

class PostMobileFileMessage : INetworkMessage {

    /**
     * postTag, mobileFile and token are lateinit, so an instance built with the empty constructor
     * throws in makeDeliverable until parseMessage has set them.
     */
    private lateinit var postTag: String
    private lateinit var mobileFile: MobileFile
    private lateinit var token: String
    private var protocolVersion: Int = 1
    /**
     * Starts empty, so toMessageString returns an empty string until makeDeliverable has run.
     */
    private var postFileMessage: String = ""
    constructor(){}
    constructor(postTag: String, mobileFile: MobileFile, token: String){
        this.postTag = postTag
        this.mobileFile = mobileFile
        this.token = token
    }

    override fun toMessageString(): String {
        return postFileMessage
    }

    override fun makeDeliverable(): DeliverableMessage {
        var jsonPayload: String = Gson().toJson(mobileFile)
        // NO_WRAP keeps the payload on one line; the DEFAULT flag used when decoding in
        // parseMessage still accepts it.
        jsonPayload = Base64.encodeToString(jsonPayload.toByteArray(), Base64.NO_WRAP)

        postFileMessage = NetworkMessageUtils.identifyMessage(Grammar.POST_FILE_MESSAGE_IDENTIFIER)
        postFileMessage += NetworkMessageUtils.addProtocolVersion(protocolVersion)
        postFileMessage += NetworkMessageUtils.addMessageParameter(Grammar.POST_TAG_PARAMETER, postTag)
        postFileMessage += NetworkMessageUtils.addMessageParameter(Grammar.FILE_PARAMETER, jsonPayload)
        postFileMessage += NetworkMessageUtils.addMessageParameter("TOKEN", token)

        var networkMessage = DeliverableMessage()
        networkMessage.addMessage(PostMobileFileMessage::class.java, this)

        return networkMessage
    }

    override fun parseMessage(messageToParse: String): INetworkMessage {
        var encodedFile: String = ""
        NetworkMessageUtils.getMessageParameters(messageToParse).forEach {
            var messageKeyValue = try {
                NetworkMessageUtils.getMessageKeyValue(it)
            } catch (exception: Exception) {
                // A parameter that cannot be split is logged and skipped, and the remaining
                // parameters are still read.
                AppLogger.logError(R.string.unexpected_error_processing_post_file_message, throwable = exception)
                return@forEach
            }
            when(messageKeyValue.first) {
                Grammar.POST_TAG_PARAMETER -> this.postTag = messageKeyValue.second
                Grammar.FILE_PARAMETER -> encodedFile = messageKeyValue.second
                "TOKEN" -> token = messageKeyValue.second
                "PROTOCOLVERSION" -> this.protocolVersion = messageKeyValue.second.toInt()
            }
        }

        // A missing FILE parameter returns a new empty instance, so any postTag or token parsed
        // above is dropped.
        if (encodedFile.isEmpty()) {
            AppLogger.logWarning(R.string.error_processing_post_file_insufficient_info)
            return PostMobileFileMessage()
        }

        // If decoding or JSON parsing fails, the error is logged and this is returned, with
        // mobileFile uninitialized when it had not been set before.
        try {
            var objectJson = String(Base64.decode(encodedFile, Base64.DEFAULT))
            this.mobileFile = Gson().fromJson(objectJson, MobileFile::class.java)
        } catch(exception: Exception) {
            AppLogger.logError(R.string.unexpected_error_processing_post_file, throwable = exception)
        }

        return this
    }

    object Grammar {
        const val POST_FILE_MESSAGE_IDENTIFIER = "POSTFILEMESSAGE"
        const val FILE_POST_COMPLETED = "POSTFILECOMPLETED"
        const val FILE_POST_FAILED = "POSTFILEFAILED"
        const val POST_TAG_PARAMETER = "POSTTAG"
        const val FILE_PARAMETER = "FILE"
    }

    companion object {
        fun parseFailureMessage(messageToParse: String, context: Context): PostMobileFileFailureResponse {
            val defaultProcessError = context.getString(R.string.could_not_process_error_message)
            // Defaults: 1000 when no ERRORID is present, and the resource text when no
            // ERRORDESCRIPTION decodes.
            var errorId: Int = 1000
            var errorDescription: String = defaultProcessError

            NetworkMessageUtils.getMessageParameters(messageToParse).forEach {
                // Unlike parseMessage, a parameter that cannot be split is not caught here, and
                // the exception reaches the caller.
                var messageKeyValue = NetworkMessageUtils.getMessageKeyValue(it)
                when(messageKeyValue.first) {
                    "ERRORDESCRIPTION" -> {
                        try {
                            errorDescription = String(Base64.decode(messageKeyValue.second, Base64.DEFAULT))
                        } catch(exception: Exception) {
                            AppLogger.logError(R.string.unexpected_error_decoding_post_file_error, throwable = exception)
                        }
                    }
                    "ERRORID" -> {
                        // Example: ERRORID=42 gives 42, and ERRORID=abc gives 1100; with no
                        // ERRORID the value stays 1000. A repeated key keeps its last value.
                        errorId = messageKeyValue.second.toIntOrNull() ?: 1100
                    }
                }
            }

            return PostMobileFileFailureResponse(errorId = errorId, errorDescription = errorDescription)
        }

    }

    /**
     * Returned by parseFailureMessage; errorDescription is either the decoded text or the default
     * resource string.
     */
    data class PostMobileFileFailureResponse(val errorId: Int, val errorDescription: String)



}
