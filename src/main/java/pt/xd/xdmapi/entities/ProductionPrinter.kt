/*
 * Turns printer lists carried in sync messages or JSON text into ProductionPrinter records,
 * falling back through progressively looser parsing paths. parseFromSyncMessage tries the stream
 * parser first, then decodes the raw payload (Base64-wrapped gzip, Base64, or plain JSON) and
 * passes it to parseFromJsonPayload. That method keeps Gson's annotated mapping unless the list is
 * empty or every id comes back as 0, in which case it reads the Id/id and Name/name keys by hand.
 */
package pt.xd.xdmapi.entities

import android.os.Parcelable
import android.util.Base64

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.annotations.SerializedName
import com.google.gson.reflect.TypeToken

import java.io.ByteArrayInputStream
import java.util.zip.GZIPInputStream

import kotlin.text.Charsets

import kotlinx.parcelize.Parcelize

import pt.xd.xdmapi.networkmessages.PostDataListMessage
import pt.xd.xdmapi.networkutils.PostDataListMessageStreamParser

@Parcelize
data class ProductionPrinter(
    @SerializedName(value = "id", alternate = ["Id"])
    val id: Int = 0,

    @SerializedName(value = "name", alternate = ["Name"])
    val name: String? = ""
) : Parcelable {

    /**
     * Trims the name and returns fallback when that leaves null or empty text, so a name of "  "
     * yields fallback.
     */
    fun displayName(fallback: String): String {
        val cleanedName = name?.trim()
        return if (cleanedName.isNullOrEmpty()) fallback else cleanedName
    }

    companion object {
        private val gson = Gson()
        /**
         * The element type is captured through TypeToken because a plain List class would lose it
         * to erasure and Gson could not build ProductionPrinter objects.
         */
        private val listType = object : TypeToken<List<ProductionPrinter>>() {}.type

        fun parseFromJsonPayload(json: String): List<ProductionPrinter> {
            val parsed: List<ProductionPrinter>? = gson.fromJson(json, listType)
            // Fall back to manual parsing when the field names did not map to any id
            if (parsed.isNullOrEmpty() || parsed.all { it.id == 0 }) {
                // An empty array also lands here, and manual parsing then returns an empty list as
                // well.
                return parseManually(json)
            }
            return parsed
        }

        fun parseFromSyncMessage(message: PostDataListMessage): List<ProductionPrinter> {
            // Any exception from the stream parser becomes an empty list so the raw-payload path
            // can still run.
            val fromStream: List<ProductionPrinter> = try {
                PostDataListMessageStreamParser.parse<ProductionPrinter>(message)
            } catch (e: Exception) {
                arrayListOf()
            }

            if (fromStream.isNotEmpty() && fromStream.any { it.id != 0 }) {
                return fromStream
            }

            // When no payload text can be recovered, the stream result is returned as is, even if
            // it is empty or all its ids are 0.
            val json = decodePayloadJson(message) ?: return fromStream

            val parsed = parseFromJsonPayload(json)
            // A non-empty decoded list wins even when all its ids are 0.
            return if (parsed.isEmpty()) fromStream else parsed
        }

        private fun decodePayloadJson(message: PostDataListMessage): String? {
            // Reading an unset late-initialised property throws instead of returning null, so that
            // case and a blank payload both mean no JSON.
            val rawPayload = try {
                message.objectString
            } catch (e: UninitializedPropertyAccessException) {
                return null
            }
            if (rawPayload.isBlank()) return null

            return try {
                // Compressed payloads are Base64 text wrapping gzip bytes, so both layers are
                // undone and the result is read as UTF-8.
                if (message.objectIsCompressed) {
                    val decodedBytes = Base64.decode(rawPayload, Base64.DEFAULT)
                    val inputStream = ByteArrayInputStream(decodedBytes)
                    GZIPInputStream(inputStream).bufferedReader(Charsets.UTF_8).use { it.readText() }
                } else {
                    // Uncompressed payloads may be plain JSON or Base64-encoded JSON
                    val trimmed = rawPayload.trimStart()
                    // A payload such as "  [{\"Id\":3}]" starts with "[" after trimming and is
                    // returned untouched; anything else is treated as Base64.
                    if (trimmed.startsWith("[")) {
                        rawPayload
                    } else {
                        val decodedBytes = Base64.decode(rawPayload, Base64.DEFAULT)
                        decodedBytes.toString(Charsets.UTF_8)
                    }
                }
            } catch (e: Exception) {
                // Bad Base64, broken gzip data or any other failure while decoding collapses to
                // null.
                null
            }
        }

        /**
         * If Gson parses the text as null, this returns an empty list; every array element is read
         * as a JSON object.
         */
        private fun parseManually(json: String): List<ProductionPrinter> {
            val array: JsonArray? = gson.fromJson(json, JsonArray::class.java)
            if (array == null) return emptyList()

            return ArrayList<ProductionPrinter>(array.size()).apply {
                for (element in array) {
                    val obj = element.asJsonObject
                    // Capitalised keys take precedence, so {"Id":5,"id":7} gives id 5, and a
                    // missing or null key gives 0; names follow the same rule with "" as the
                    // default.
                    val id = when {
                        obj.has("Id") && !obj.get("Id").isJsonNull -> obj.get("Id").asInt
                        obj.has("id") && !obj.get("id").isJsonNull -> obj.get("id").asInt
                        else -> 0
                    }
                    val name = when {
                        obj.has("Name") && !obj.get("Name").isJsonNull -> obj.get("Name").asString
                        obj.has("name") && !obj.get("name").isJsonNull -> obj.get("name").asString
                        else -> ""
                    }
                    add(ProductionPrinter(id = id, name = name))
                }
            }
        }
    }
}
