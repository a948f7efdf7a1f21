/*
 * Turns a PostDataListMessage's objectString, a JSON array sent either as plain text or, when
 * objectIsCompressed is set, as Base64-encoded gzip, into an ArrayList of T by reading one element
 * at a time through Gson.
 */
package pt.xd.xdmapi.networkutils

import android.util.Base64
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.stream.JsonReader
import java.io.ByteArrayInputStream
import java.util.zip.GZIPInputStream
import pt.xd.xdmapi.networkmessages.PostDataListMessage

class PostDataListMessageStreamParser {
    companion object{
        /**
         * The function is inline with reified T so that T::class.java is available at runtime; a
         * given GsonBuilder lets callers register custom adapters.
         */
        inline fun <reified T> parse(message:PostDataListMessage, gsonBuilder: GsonBuilder? = null): ArrayList<T>{
            val gson = gsonBuilder?.create() ?: Gson()
            val reader = if(message.objectIsCompressed){
                val decode = Base64.decode(message.objectString, Base64.DEFAULT )
                val gzyp = GZIPInputStream(
                    ByteArrayInputStream(decode),
                )
                gzyp.bufferedReader()
            } else {
                val inputStream = ByteArrayInputStream(message.objectString.toByteArray())
                inputStream.bufferedReader()
            }

            val jsonReader = JsonReader(reader)

            val ret = ArrayList<T>()
            try {
                // If the top-level value is not an array, this throws; an empty array gives an
                // empty list.
                jsonReader.beginArray()
                while (jsonReader.hasNext()) {
                    ret.add(gson.fromJson<T>(jsonReader, T::class.java))
                }
                jsonReader.endArray()
            } finally {
                jsonReader.close()
                reader.close()
            }

            return ret
        }
    }
}
