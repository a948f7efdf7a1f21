/*
 * Reads an incoming POSTDATALIST message into mutable fields. parseMessage splits the text into
 * parameters, fills the numeric paging fields, and collects the object payload and the type name.
 * It then maps the type name to a local class name and decodes the payload. The companion parse
 * builds a fresh instance and runs parseMessage on it, so each message gets its own object. The
 * paging values part, size, limit and totalSize are stored as sent and are not checked against
 * each other.
 */
package pt.xd.xdmapi.networkmessages

import android.util.Base64
import pt.xd.xdmapi.networkutils.NetworkMessageUtils

class PostDataListMessage: INetworkMessage {

    object Grammar {
        const val POST_DATA_LIST_IDENTIFIER = "POSTDATALIST"
        const val DATA_LIST_OBJECT_PARAMETER = "OBJECT"
        const val DATA_LIST_OBJECT_IS_COMPRESSED = "OBJECTISCOMPRESSED"
        const val DATA_LIST_SIZE_PARAMETER = "SIZE"
        const val DATA_LIST_PART_PARAMETER = "PART"
        const val DATA_LIST_LIMIT_PARAMETER = "LIMIT"
        const val DATA_LIST_OBJECT_TYPE_PARAMETER = "OBJECTTYPE"
        const val DATA_LIST_TOTAL_SIZE_PARAMETER = "TOTALSIZE"
    }

    var objectIsCompressed: Boolean = false
        private set
    var part: Int = 0
    var size: Int = 0
    var totalSize: Int = 0
    private var limit: Int = 0
    private var protocolVersion : Int = 1
    /**
     * objectType and objectString are set only when both OBJECT and OBJECTTYPE arrive non-empty.
     * Reading them after a message that lacks either throws UninitializedPropertyAccessException,
     * and so does reading objectString after a failed decode.
     */
    lateinit var objectType : String
    lateinit var objectString: String
    var syncVersion: Int = 0

    companion object{
        fun parse(networkMessage : String) : PostDataListMessage {
            return PostDataListMessage().parseMessage(networkMessage) as PostDataListMessage
        }
    }

    fun setObjectType (objectType : Class<*>){
        this.objectType = objectType.name
    }

    override fun makeDeliverable(): DeliverableMessage {
        throw NotImplementedError()
    }

    override fun parseMessage(messageToParse: String): INetworkMessage {
        val messages = NetworkMessageUtils.getMessageParameters(messageToParse)

        var objStr = ""
        var objType = ""

        for (msg in messages){
            val keyValPair = try {
                NetworkMessageUtils.getMessageKeyValue(msg)
            } catch (ex : Exception){
                continue
            }
            // A value that is not an integer makes toInt throw NumberFormatException, and that
            // exception leaves parseMessage, because only the key/value split is inside the try.
            // Keys must match exactly, and unknown keys are ignored.
            when (keyValPair.first){
                Grammar.DATA_LIST_SIZE_PARAMETER ->{
                    size = keyValPair.second.toInt()
                }
                Grammar.DATA_LIST_OBJECT_PARAMETER ->{
                    objStr = keyValPair.second
                }
                Grammar.DATA_LIST_PART_PARAMETER ->{
                    part = keyValPair.second.toInt()
                }
                Grammar.DATA_LIST_LIMIT_PARAMETER ->{
                    limit = keyValPair.second.toInt()
                }
                Grammar.DATA_LIST_OBJECT_TYPE_PARAMETER ->{
                    objType = keyValPair.second
                }
                Grammar.DATA_LIST_OBJECT_IS_COMPRESSED ->{
                    // Any integer other than 0 counts as compressed, so "2" and "-1" both give
                    // true.
                    objectIsCompressed = keyValPair.second.toInt() != 0
                }
                Grammar.DATA_LIST_TOTAL_SIZE_PARAMETER ->{
                    totalSize = keyValPair.second.toInt()
                }
                "PROTOCOLVERSION" -> {
                    protocolVersion = keyValPair.second.toInt()
                }
                "SYNCVERSION" -> {
                    syncVersion = keyValPair.second.toInt()
                }
                else -> {}
            }
        }

        if (objType.isEmpty() || objStr.isEmpty()){
            return this
        }

        try {
            // The sender's namespace is mapped onto this package, so XDPeople.Entities.Item
            // becomes pt.xd.xdmapi.entities.Item. A name with no local class falls back to
            // java.lang.Object, so objectType is always set on this path.
            val cls = Class.forName(objType.replace("XDPeople.Entities", "pt.xd.xdmapi.entities"))
            setObjectType(cls)
        } catch (cfEx : ClassNotFoundException){
            setObjectType(Object::class.java)
        }

        try {
            // A compressed payload is kept exactly as received, with no Base64 decoding. Only an
            // uncompressed one is decoded to UTF-8 text here.
            if (objectIsCompressed) {
                objectString = objStr
            } else {
                objectString = String(Base64.decode(objStr, Base64.DEFAULT), Charsets.UTF_8)
            }
        } catch (ex : Exception){
            ex.printStackTrace()
        }

        return this
    }

    override fun toMessageString(): String {
        throw NotImplementedError()
    }
}
