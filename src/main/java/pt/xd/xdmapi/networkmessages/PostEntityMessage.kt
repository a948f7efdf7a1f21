/*
 * Reads an incoming POSTENTITY message. parseMessage picks out the ENTITY parameter along with the
 * protocol and sync versions, then Base64-decodes the payload and lets Gson build a list of
 * MobileEntity from the JSON. The companion parse runs this on a new instance.
 */
package pt.xd.xdmapi.networkmessages

import android.util.Base64
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import pt.xd.xdmapi.entities.MobileEntity
import pt.xd.xdmapi.networkutils.NetworkMessageUtils
import java.util.ArrayList

class PostEntityMessage: INetworkMessage {

    object Grammar {
        const val POST_ENTITY_IDENTIFIER = "POSTENTITY"
        const val ENTITY_PARAMETER = "ENTITY"
    }

    private var protocolVersion = 1
    private var syncVersion = 0
    /**
     * Stays null when ENTITY is missing or empty, or when decoding or JSON parsing fails.
     */
    var entities : ArrayList<MobileEntity>? = null

    companion object{
        fun parse(networkMessage : String) : PostEntityMessage {
            return PostEntityMessage().parseMessage(networkMessage) as PostEntityMessage
        }
    }

    override fun makeDeliverable(): DeliverableMessage {
        throw NotImplementedError()
    }

    override fun parseMessage(messageToParse: String): INetworkMessage {
        val messages = NetworkMessageUtils.getMessageParameters(messageToParse)
        var objJson = ""
        for (msg in messages){
            val keyValPair = try {
                NetworkMessageUtils.getMessageKeyValue(msg)
            } catch (ex : Exception){
                continue
            }
            when (keyValPair.first){
                Grammar.ENTITY_PARAMETER ->{
                    objJson = keyValPair.second
                }
                "PROTOCOLVERSION" ->{
                    // toInt on a non-numeric version throws out of parseMessage; only
                    // getMessageKeyValue failures are skipped.
                    protocolVersion = keyValPair.second.toInt()
                }
                "SYNCVERSION" ->{
                    syncVersion = keyValPair.second.toInt()
                }
                else ->{
                }
            }
        }

        if (objJson.isEmpty()){
            return this;
        }

        try {
            objJson = String(Base64.decode(objJson, Base64.DEFAULT), Charsets.UTF_8)
            // The anonymous TypeToken subclass keeps the ArrayList<MobileEntity> element type at
            // runtime, so Gson builds MobileEntity items rather than generic maps.
            entities = Gson().fromJson(objJson, object : TypeToken<ArrayList<MobileEntity>>() {}.type)
        } catch (ex : Exception){
            ex.printStackTrace()
        }

        return this;
    }

    override fun toMessageString(): String {
        throw NotImplementedError()
    }

}
